/*
 * Starts Minecraft for a named pack and keeps track of the game processes it spawned. launch and
 * launchOffline both start from createOptions, which reads memory, window size, the Java path and
 * JVM arguments from Config, then add a player identity and pass everything to launchProcess.
 * launchProcess builds the command, starts the process inside the pack folder and starts two
 * daemon threads: one copies the output to the UI and to logs/game.log, the other waits for the
 * exit. A static pid-to-Process map, shared by every LaunchService object, records the running
 * games; the watcher thread, killAllProcesses and a JVM shutdown hook remove or stop entries in
 * it.
 */
package me.solvirel.zernmc.launcher.api.launch;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.solvirel.zernmc.launcher.api.ApiResponse;
import me.solvirel.zernmc.launcher.auth.AuthManager;
import me.solvirel.zernmc.launcher.minecraft.Instance;
import me.solvirel.zernmc.launcher.minecraft.InstanceManager;
import me.solvirel.zernmc.launcher.minecraft.launch.LaunchCommandBuilder;
import me.solvirel.zernmc.launcher.minecraft.model.LaunchOptions;
import me.solvirel.zernmc.launcher.ui.jfx.JFXBridge;
import me.solvirel.zernmc.launcher.utils.Config;
import me.solvirel.zernmc.launcher.utils.LauncherLogger;

public class LaunchService {

    /**
     * Keyed by operating-system pid. It is static and concurrent because the launch code, each
     * watcher thread and the shutdown hook all change it from different threads.
     */
    private static final ConcurrentHashMap<Long, Process> runningProcesses = new ConcurrentHashMap<>();

    static {
        // When the launcher JVM exits, every game still in the map gets a normal destroy request,
        // not a forced kill. One failing destroy does not stop the others.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LauncherLogger.info("[LAUNCH] Shutting down all running processes...");
            runningProcesses.values().forEach(p -> {
                try { p.destroy(); } catch (Exception ignored) {}
            });
        }));
    }

    /**
     * Builds the command without starting anything and without setting username, token or UUID,
     * since createOptions does not set them. The returned command is therefore only a preview and
     * can differ from what launch runs.
     */
    public ApiResponse<LaunchInfo> prepareLaunch(String instanceName) {
        try {
            Instance instance = InstanceManager.getInstance(instanceName);
            if (instance == null) {
                return ApiResponse.error("Pack not found: " + instanceName);
            }

            LauncherLogger.info("Preparing launch for: " + instanceName);
            LaunchCommandBuilder builder = new LaunchCommandBuilder(instance);

            LaunchOptions options = createOptions();

            List<String> command = builder.build(options);

            LaunchInfo info = new LaunchInfo(
                    instanceName,
                    command,
                    instance.getPath().toString()
            );

            return ApiResponse.success(info);
        } catch (Exception e) {
            LauncherLogger.error("Error preparing launch for " + instanceName, e);
            return ApiResponse.error("Error preparing launch: " + e.getMessage());
        }
    }

    /**
     * The online identity is copied from AuthManager at call time, so whatever session is signed
     * in at that moment is the one the game gets.
     */
    public ApiResponse<ProcessInfo> launch(String instanceName) {
        try {
            Instance instance = InstanceManager.getInstance(instanceName);
            if (instance == null) {
                return ApiResponse.error("Pack not found: " + instanceName);
            }

            LauncherLogger.info("Launching: " + instanceName + " (serverPack=" + instance.isServerPack() + ")");

            LaunchOptions options = createOptions();
            options.setUsername(AuthManager.getUsername());
            options.setAccessToken(AuthManager.getAccessToken());
            options.setUuid(AuthManager.getUuid());

            return launchProcess(instance, instanceName, options);

        } catch (Exception e) {
            LauncherLogger.error("Launch error for " + instanceName, e);
            return ApiResponse.error("Launch error: " + e.getMessage());
        }
    }

    public ApiResponse<ProcessInfo> launchOffline(String instanceName, String nickname) {
        try {
            Instance instance = InstanceManager.getInstance(instanceName);
            if (instance == null) {
                return ApiResponse.error("Pack not found: " + instanceName);
            }

            LauncherLogger.info("Offline launch: " + instanceName);

            // A null or blank nickname becomes "Player", and any other nickname is trimmed, so "
            // Steve " is launched as "Steve".
            String safeName = (nickname != null && !nickname.isBlank()) ? nickname.trim() : "Player";

            LaunchOptions options = createOptions();
            options.setUsername(safeName);
            options.setAccessToken("0");
            // nameUUIDFromBytes hashes "OfflinePlayer:" plus the name into a name-based UUID. The
            // same nickname therefore always gets the same UUID, and "Steve" and "steve" get
            // different ones.
            options.setUuid(
                    UUID.nameUUIDFromBytes(("OfflinePlayer:" + safeName).getBytes(StandardCharsets.UTF_8)).toString());

            return launchProcess(instance, instanceName, options);

        } catch (Exception e) {
            LauncherLogger.error("Offline launch error for " + instanceName, e);
            return ApiResponse.error("Offline launch error: " + e.getMessage());
        }
    }

    /**
     * Shared by both launch paths. It returns as soon as the process is running, with status
     * "RUNNING", and does not wait for the game to finish.
     */
    private ApiResponse<ProcessInfo> launchProcess(Instance instance, String instanceName, LaunchOptions options) {
        try {
            long t0 = System.currentTimeMillis();
            LaunchCommandBuilder builder = new LaunchCommandBuilder(instance);
            List<String> command = builder.build(options);
            // t0 is taken before the command is built and t1 before the process is started, so the
            // later log line shows the start time and the total separately.
            LauncherLogger.info("Launch: command built in " + (System.currentTimeMillis() - t0) + " ms");

            LauncherLogger.info("Generated command for " + instanceName + ":");
            // The value after --accessToken is a session secret and is masked
            for (int i = 0; i < command.size(); i++) {
                // For a command holding "--accessToken", "abc123", the second element is logged as
                // "***". The i > 0 check keeps the first element from looking before index 0.
                boolean secret = i > 0 && "--accessToken".equals(command.get(i - 1));
                LauncherLogger.debug("  " + (secret ? "***" : command.get(i)));
            }

            long t1 = System.currentTimeMillis();
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // The game runs with the pack folder as its working directory. Its stderr is merged
            // into stdout, so a single reader thread sees all output and the pipes are drained
            // together.
            processBuilder.directory(instance.getPath().toFile());
            processBuilder.redirectErrorStream(true);

            Path logsDir = instance.getPath().resolve("logs");
            // The logs folder is created before the process starts, so opening game.log later only
            // fails on a real file error, not on a missing directory.
            Files.createDirectories(logsDir);
            Path gameLog = logsDir.resolve("game.log");

            Process process = processBuilder.start();
            long pid = process.pid();
            LauncherLogger.info("Launch: process started in " + (System.currentTimeMillis() - t1) + " ms (total "
                    + (System.currentTimeMillis() - t0) + " ms), pid=" + pid);

            // The pid is registered before the log file is opened, so the failure branch below has
            // to remove it again.
            runningProcesses.put(pid, process);

            LauncherLogger.info("Process started, pid=" + pid);

            FileOutputStream logFileOut;
            try {
                // Opened in append mode, so each launch adds to the same game.log rather than
                // replacing earlier runs.
                logFileOut = new FileOutputStream(gameLog.toFile(), true);
            } catch (IOException e) {
                // Without its log the game is not left running unread and untracked
                runningProcesses.remove(pid);
                process.destroyForcibly();
                throw e;
            }
            // Reads until the game closes its output. Each line goes to the UI unchanged and to
            // the file with an HH:mm:ss prefix. A failed file write is skipped for that line only,
            // and the file is closed in every outcome. The process output is decoded with the
            // platform default charset.
            Thread logReader = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String timestamped = "[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] " + line;
                        JFXBridge.appendGameLog(line);
                        try {
                            logFileOut.write((timestamped + "\n").getBytes(StandardCharsets.UTF_8));
                            logFileOut.flush();
                        } catch (Exception ignored) {}
                    }
                } catch (Exception e) {
                    JFXBridge.appendGameLog("[Error reading logs: " + e.getMessage() + "]");
                } finally {
                    try { logFileOut.close(); } catch (Exception ignored) {}
                }
            }, "GameLogReader-" + instanceName);
            logReader.setDaemon(true);
            logReader.start();

            // Blocks on waitFor, then removes the pid so the map lists only live games, and posts
            // the exit code to the game log view. Both threads are daemons, so they do not keep
            // the launcher JVM alive on exit.
            Thread processWatcher = new Thread(() -> {
                try {
                    int exitCode = process.waitFor();
                    runningProcesses.remove(pid);
                    JFXBridge.appendGameLog("[Minecraft exited with code: " + exitCode + "]");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    JFXBridge.appendGameLog("[Error watching process: " + e.getMessage() + "]");
                }
            }, "ProcessWatcher-" + instanceName);
            processWatcher.setDaemon(true);
            processWatcher.start();

            ProcessInfo info = new ProcessInfo(instanceName, pid, "RUNNING");
            return ApiResponse.success(info);

        } catch (Exception e) {
            LauncherLogger.error("Launch error for " + instanceName, e);
            return ApiResponse.error("Launch error: " + e.getMessage());
        }
    }

    /**
     * Force-kills every tracked game and then clears the map. The watcher threads then find their
     * pid already gone, and their remove does nothing.
     */
    public static void killAllProcesses() {
        runningProcesses.values().forEach(p -> {
            try { p.destroyForcibly(); } catch (Exception ignored) {}
        });
        runningProcesses.clear();
    }

    /**
     * A pack counts as ready only when version.json exists in its folder; nothing inside the file
     * is checked.
     */
    public ApiResponse<Boolean> isReady(String instanceName) {
        try {
            Instance instance = InstanceManager.getInstance(instanceName);
            if (instance == null) {
                return ApiResponse.error("Pack not found: " + instanceName);
            }

            Path versionJson = instance.getPath().resolve("version.json");
            boolean hasVersionJson = versionJson.toFile().exists();

            return ApiResponse.success(hasVersionJson);
        } catch (Exception e) {
            return ApiResponse.error("Readiness check error: " + e.getMessage());
        }
    }

    /**
     * Returns this class's own five-field InstanceInfo, which includes the asset index, not the
     * InstanceService type of the same name.
     */
    public ApiResponse<InstanceInfo> getLaunchInfo(String instanceName) {
        try {
            Instance instance = InstanceManager.getInstance(instanceName);
            if (instance == null) {
                return ApiResponse.error("Pack not found: " + instanceName);
            }

            InstanceInfo info = new InstanceInfo(
                    instance.getName(),
                    instance.getMinecraftVersion(),
                    instance.getLoaderType(),
                    instance.getLoaderVersion(),
                    instance.getAssetIndex()
            );

            return ApiResponse.success(info);
        } catch (Exception e) {
            return ApiResponse.error("Info retrieval error: " + e.getMessage());
        }
    }

    /**
     * Builds the settings shared by every launch from Config. The system JVM flags come first,
     * followed by the user's extra JVM arguments.
     */
    private static LaunchOptions createOptions() {
        LaunchOptions options = new LaunchOptions();
        options.setMaxMemory(Config.getMaxMemory());
        options.setWidth(Config.getWindowWidth());
        options.setHeight(Config.getWindowHeight());
        options.setJavaPath(Config.getJavaPath());

        List<String> extraArgs = new ArrayList<>();
        if (Config.isSystemBasedJvm()) {
            // Splitting on whitespace turns a leading space into an empty first element, which the
            // empty check drops. The flags "-Xss2m -XX:+UseG1GC" give two arguments.
            String[] systemFlags = Config.getSystemJvmFlags().split("\\s+");
            for (String arg : systemFlags) {
                if (!arg.isEmpty()) {
                    extraArgs.add(arg);
                }
            }
        }

        String args = Config.getExtraJvmArgs();
        if (args != null && !args.isEmpty()) {
            // Each line is one argument, so spaces inside a line are kept. "-Xss2m\n\n  -Dfoo=a b
            // " gives "-Xss2m" and "-Dfoo=a b", and the blank line is dropped.
            for (String arg : args.split("\n")) {
                arg = arg.trim();
                if (!arg.isEmpty()) {
                    extraArgs.add(arg);
                }
            }
        }
        options.setExtraJvmArgs(extraArgs);

        return options;
    }
    /**
     * Holds the output of prepareLaunch: the full command list and the pack folder it would run
     * in.
     */
    public static class LaunchInfo {
        private String instanceName;
        private List<String> command;
        private String workingDirectory;

        public LaunchInfo(String instanceName, List<String> command, String workingDirectory) {
            this.instanceName = instanceName;
            this.command = command;
            this.workingDirectory = workingDirectory;
        }

        public String getInstanceName() { return instanceName; }
        public List<String> getCommand() { return command; }
        public String getWorkingDirectory() { return workingDirectory; }
    }

    /**
     * Describes a game right after it starts. Its status is fixed at "RUNNING" when created and is
     * not updated later.
     */
    public static class ProcessInfo {
        private String instanceName;
        private long pid;
        private String status;

        public ProcessInfo(String instanceName, long pid, String status) {
            this.instanceName = instanceName;
            this.pid = pid;
            this.status = status;
        }

        public String getInstanceName() { return instanceName; }
        public long getPid() { return pid; }
        public String getStatus() { return status; }
    }

    public static class InstanceInfo {
        private String name;
        private String minecraftVersion;
        private String loaderType;
        private String loaderVersion;
        private String assetIndex;

        public InstanceInfo(String name, String minecraftVersion, String loaderType, String loaderVersion, String assetIndex) {
            this.name = name;
            this.minecraftVersion = minecraftVersion;
            this.loaderType = loaderType;
            this.loaderVersion = loaderVersion;
            this.assetIndex = assetIndex;
        }

        public String getName() { return name; }
        public String getMinecraftVersion() { return minecraftVersion; }
        public String getLoaderType() { return loaderType; }
        public String getLoaderVersion() { return loaderVersion; }
        public String getAssetIndex() { return assetIndex; }
    }
}
