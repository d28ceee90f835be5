/*
 * Mutable holder of per-launch settings that LaunchCommandBuilder reads when assembling the
 * command.
 */
package me.solvirel.zernmc.launcher.minecraft.model;

import java.util.ArrayList;
import java.util.List;

/** Values one launch is built with (LaunchService fills them from Config and the account). */
public class LaunchOptions {

    /**
     * Zero or less means no -Xmx is passed.
     */
    private int maxMemory;          // MB
    /**
     * Resolution arguments are appended only when both width and height are positive.
     */
    private int width;
    private int height;
    /**
     * Null or blank falls back to JavaResolver's executable.
     */
    private String javaPath;
    /**
     * Starts empty, not null; a null list set later is skipped by the builder.
     */
    private List<String> extraJvmArgs = new ArrayList<>();
    private String username;
    /**
     * Null makes the builder use 0 as the token.
     */
    private String accessToken;
    private String uuid;

    public int getMaxMemory() { return maxMemory; }
    public void setMaxMemory(int maxMemory) { this.maxMemory = maxMemory; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public String getJavaPath() { return javaPath; }
    public void setJavaPath(String javaPath) { this.javaPath = javaPath; }
    public List<String> getExtraJvmArgs() { return extraJvmArgs; }
    public void setExtraJvmArgs(List<String> extraJvmArgs) { this.extraJvmArgs = extraJvmArgs; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
}
