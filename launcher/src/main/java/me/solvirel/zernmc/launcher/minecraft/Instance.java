package me.solvirel.zernmc.launcher.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * One game instance: a folder under Config.getInstancesDir() whose name is the instance's name.
 * The folder is the game directory; its settings live in instance.json inside it and every setter
 * writes that file at once.
 */
public class Instance {

    static final String SETTINGS_FILE = "instance.json";

    private final Path path;
    private final JSONObject data;

    Instance(Path path) throws IOException {
        this.path = path;
        Path file = path.resolve(SETTINGS_FILE);
        this.data = Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
    }

    public String getName() { return path.getFileName().toString(); }
    public Path getPath() { return path; }
    public String getMinecraftVersion() { return data.optString("minecraftVersion", null); }
    public String getLoaderType() { return data.optString("loaderType", "vanilla"); }
    public String getLoaderVersion() { return data.optString("loaderVersion", null); }
    public boolean isServerPack() { return data.optBoolean("serverPack", false); }
    public int getServerVersion() { return data.optInt("serverVersion", 0); }
    public String getServerPackName() { return data.optString("serverPackName", null); }
    public String getAssetIndex() { return data.optString("assetIndex", null); }
    public String getPresetId() { return data.optString("presetId", null); }

    public void setMinecraftVersion(String v) { set("minecraftVersion", v); }
    public void setLoaderType(String v) { set("loaderType", v); }
    public void setLoaderVersion(String v) { set("loaderVersion", v); }
    public void setPresetId(String v) { set("presetId", v); }

    void setAssetIndex(String v) { set("assetIndex", v); }

    /** Marks the instance as the given server pack at the given pack version. */
    void setServerPack(String packName, int serverVersion) {
        data.put("serverPack", true);
        data.put("serverPackName", packName);
        set("serverVersion", serverVersion);
    }

    private void set(String key, Object value) {
        // A null value removes the key, so the getter falls back to its default.
        if (value == null) data.remove(key); else data.put(key, value);
        try {
            Files.writeString(path.resolve(SETTINGS_FILE), data.toString(2));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
