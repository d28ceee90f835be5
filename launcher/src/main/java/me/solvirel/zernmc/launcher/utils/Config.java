/*
 * Keeps the launcher's settings in a JSON file under the user's home folder. The file is read
 * once, when the class initialises, into a single Data object. Every getter reads that object, and
 * every setter changes one field and then rewrites the whole file. A missing, unreadable or empty
 * file gives the defaults, and a failed save is only logged, so the value in memory still applies.
 * The class also works out G1 collector flags from the machine's core count and RAM.
 */
package me.solvirel.zernmc.launcher.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Launcher settings in ~/.zernmc/config.json. Read once; each setter saves the file at once.
 */
public final class Config {

    private Config() { }

    /**
     * Fixed once at class initialisation from user.home, so a user.home set later does not move
     * the file.
     */
    private static final Path FILE = Paths.get(System.getProperty("user.home"), ".zernmc", "config.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The file's fields; a null serverUrl or instancesDir means the default. */
    private static class Data {
        int maxMemory = 4096;
        int windowWidth = 1280;
        int windowHeight = 720;
        String extraJvmArgs = "";
        String javaPath = "";
        String locale = "ru";
        boolean systemBasedJvm = false;
        String onboardedVersion = "";
        String completedOnboardBlocks = "";
        String serverUrl;
        String instancesDir;
    }

    /**
     * Must stay below FILE and GSON: static fields initialise in order, and load() would otherwise
     * see them null.
     */
    private static final Data data = load();

    private static Data load() {
        try {
            if (Files.exists(FILE)) {
                // fromJson returns null for an empty file, which the next check turns into
                // defaults.
                Data d = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8), Data.class);
                if (d != null) return d;
            }
        } catch (Exception e) {
            // A broken file is left as it is until the next setter overwrites it with the defaults
            // plus that one change.
            LauncherLogger.warn("Config read failed, using defaults: " + e.getMessage());
        }
        return new Data();
    }

    /**
     * Synchronized so that two setters never write the file at the same moment.
     */
    private static synchronized void save() {
        try {
            // load() never creates the folder, so the first save has to.
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LauncherLogger.error("Config save failed: " + e.getMessage());
        }
    }

    public static int getMaxMemory() { return data.maxMemory; }
    public static void setMaxMemory(int mb) { data.maxMemory = mb; save(); }

    public static int getWindowWidth() { return data.windowWidth; }
    public static void setWindowWidth(int w) { data.windowWidth = w; save(); }

    public static int getWindowHeight() { return data.windowHeight; }
    public static void setWindowHeight(int h) { data.windowHeight = h; save(); }

    public static String getExtraJvmArgs() { return data.extraJvmArgs; }
    public static void setExtraJvmArgs(String args) { data.extraJvmArgs = args; save(); }

    public static String getJavaPath() { return data.javaPath; }
    public static void setJavaPath(String path) { data.javaPath = path; save(); }

    public static String getLocale() { return data.locale; }
    public static void setLocale(String locale) { data.locale = locale; save(); }

    public static boolean isSystemBasedJvm() { return data.systemBasedJvm; }
    public static void setSystemBasedJvm(boolean b) { data.systemBasedJvm = b; save(); }

    public static String getOnboardedVersion() { return data.onboardedVersion; }
    public static void setOnboardedVersion(String v) { data.onboardedVersion = v; save(); }

    /** The page's list of finished onboarding blocks, kept as the text it sends. */
    public static String getCompletedOnboardBlocks() { return data.completedOnboardBlocks; }
    public static void setCompletedOnboardBlocks(String blocks) { data.completedOnboardBlocks = blocks; save(); }

    public static String getServerUrl() {
        // Order of precedence is the saved value, then the launcher.server system property, then
        // the built-in default.
        return data.serverUrl != null ? data.serverUrl : System.getProperty("launcher.server", "https://api.launcher.example");
    }
    public static void setServerUrl(String url) { data.serverUrl = url; save(); }

    public static Path getInstancesDir() {
        // No setter exists for this, so only a value written into the file changes the folder.
        return data.instancesDir != null ? Paths.get(data.instancesDir)
                : Paths.get(System.getProperty("user.home"), ".zernmc", "instances");
    }

    /**
     * Counts the processors available to this JVM, which can be fewer than the machine has.
     */
    public static int getSystemCpuCores() { return Runtime.getRuntime().availableProcessors(); }

    public static long getSystemTotalRamMB() {
        // Bytes divided by 1048576 with integer truncation, so 17179869184 bytes gives 16384 MB.
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getTotalMemorySize() / (1024 * 1024);
    }

    /**
     * Rule: G1 always; parallel GC threads = half the cores (at least 1), concurrent GC threads =
     * a quarter (at least 1); heap regions of 16 MB with 16 GB of RAM or more, else 8 MB.
     */
    public static String getSystemJvmFlags() {
        // Example: 8 cores and 32768 MB give ParallelGCThreads=4, ConcGCThreads=2 and 16M. With 2
        // cores, 2/4 is 0, so the floor of 1 applies. A machine reporting 16000 MB falls below the
        // 16384 threshold and gets 8M.
        int cores = getSystemCpuCores();
        return "-XX:+UseG1GC -XX:ParallelGCThreads=" + Math.max(1, cores / 2)
                + " -XX:ConcGCThreads=" + Math.max(1, cores / 4)
                + " -XX:G1HeapRegionSize=" + (getSystemTotalRamMB() >= 16 * 1024 ? "16M" : "8M");
    }
}
