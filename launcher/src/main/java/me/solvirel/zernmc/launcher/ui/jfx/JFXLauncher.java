/*
 * Runs the desktop launcher window as a JavaFX WebView. The WebView loads its HTML interface from
 * a small HTTP server on the loopback address, and the page's JSON calls under /api/ are forwarded
 * to LauncherAPI, AuthManager, InstanceManager, PackDownloader, Config and remote HTTP services.
 * On start it refreshes the assets folder, loads a saved session, begins network checks on a
 * daemon thread and binds the server. Only then does it load the page, because the page URL and
 * the injected scripts embed the port chosen at bind time. Static fields hold the launcher and
 * game log buffers, the subscribers fed each new log line, and the install progress that a
 * background install thread writes and the progress route reads. Most handlers reply with HTTP 200
 * JSON holding success plus data or error; the static, log-stream and exit routes do not.
 */
package me.solvirel.zernmc.launcher.ui.jfx;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import me.solvirel.zernmc.launcher.api.ApiResponse;
import me.solvirel.zernmc.launcher.api.LauncherAPI;
import me.solvirel.zernmc.launcher.api.auth.AuthService;
import me.solvirel.zernmc.launcher.api.instance.InstanceService;
import me.solvirel.zernmc.launcher.api.launch.LaunchService;
import me.solvirel.zernmc.launcher.auth.AuthManager;
import me.solvirel.zernmc.launcher.minecraft.Instance;
import me.solvirel.zernmc.launcher.minecraft.InstanceManager;
import me.solvirel.zernmc.launcher.minecraft.MinecraftLib;
import me.solvirel.zernmc.launcher.minecraft.PackDownloader;
import me.solvirel.zernmc.launcher.minecraft.ServerPack;
import me.solvirel.zernmc.launcher.utils.Config;
import me.solvirel.zernmc.launcher.utils.DomainSelector;
import me.solvirel.zernmc.launcher.utils.LauncherLogger;
import me.solvirel.zernmc.launcher.utils.Version;
import me.solvirel.zernmc.launcher.utils.ZHttpClient;

import org.json.JSONObject;

public class JFXLauncher extends Application {
    /**
     * Starting port for the local server. startServer overwrites it with the port actually bound.
     * The Origin filter, the page URL and the injected link script all read it afterwards, so they
     * must run after binding.
     */
    private static int PORT = 8080;
    private static final String APP_TITLE = "ZernMC Launcher";
    /**
     * Base URL for the asset version check, asset downloads, and the friends, playtime and admin
     * calls. The launcher.server system property replaces it.
     */
    private static final String LAUNCHER_SERVER = System.getProperty("launcher.server", "https://api.launcher.example");

    /**
     * Facade for login, instance, launch and version calls, shared by every handler thread.
     */
    private final LauncherAPI api = new LauncherAPI();
    /**
     * Used both to parse request bodies into maps and to serialise handler replies.
     */
    private final Gson gson = new Gson();

    /**
     * Set by startServer. shutdown and stopServer check it for null because start can fail before
     * anything is bound.
     */
    private HttpServer server;
    /** Lets through requests from the launcher's own page: none that another site's page sends with its Origin. */
    private final com.sun.net.httpserver.Filter pageOnly = new com.sun.net.httpserver.Filter() {
        @Override
        public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
            String origin = exchange.getRequestHeaders().getFirst("Origin");
            if (origin == null || origin.equals("http://localhost:" + PORT) || origin.equals("http://127.0.0.1:" + PORT)) {
                chain.doFilter(exchange);
                return;
            }
            log("[UI] Refused request from " + origin + ": " + exchange.getRequestURI().getPath());
            // Length -1 sends the 403 with no body, and the handler behind the filter never runs.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        }

        @Override
        public String description() { return "requests from the launcher page only"; }
    };
    /**
     * Launcher log text for the whole session, appended under its own monitor by log and the
     * appendLauncherLog methods. Nothing in this class clears it, and getLauncherLogs returns it
     * in full.
     */
    private static StringBuilder launcherLogBuffer = new StringBuilder();
    /**
     * Game output since the last initGameLog or clearGameLog. The same monitor also orders the
     * writes to gameLogFile.
     */
    private static StringBuilder gameLogBuffer = new StringBuilder();
    /**
     * Set by initGameLog to logs/game.log inside an instance folder. While it is null,
     * appendGameLog only buffers and broadcasts.
     */
    private static Path gameLogFile;
    /**
     * The logger's own file, captured in start so handleOpenLogFile can open it when no game log
     * exists.
     */
    private static Path launcherLogFile;
    private javafx.stage.Stage mainStage;

    /**
     * Progress fields are volatile and written without a lock, so a reader gets the latest value
     * of each field on its own. setInstallProgressWithStage writes all six in one call.
     */
    private static volatile String installProgressLabel = "";
    private static volatile int installProgressCurrent = 0;
    private static volatile int installProgressTotal = 100;
    /**
     * Lets one install run at a time. handleInstall claims it with compareAndSet, and each exit
     * path in handleInstall and its worker thread sets it back to false.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean installInProgress = new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * Coarse stage shown beside the step progress. The count starts at 1, and
     * handleInstallProgress reports at least 1.
     */
    private static volatile String installStageName = "";
    private static volatile int installStageIndex = 0;
    private static volatile int installStageCount = 1;

    /**
     * Subscribers to launcher log lines. A copy-on-write list lets logging threads iterate while
     * SSE handlers add and remove themselves on other threads, with no shared lock.
     */
    private static final java.util.concurrent.CopyOnWriteArrayList<LogConsumer> logConsumers = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Subscribers to game output lines, managed the same way by handleGameLogsStream.
     */
    private static final java.util.concurrent.CopyOnWriteArrayList<LogConsumer> gameLogConsumers = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Receives one log line. It runs on the thread that logged, and every caller in this class
     * swallows any exception it throws.
     */
    public interface LogConsumer {
        void onLog(String message);
    }

    public static void addLogConsumer(LogConsumer consumer) { logConsumers.add(consumer); }
    public static void removeLogConsumer(LogConsumer consumer) { logConsumers.remove(consumer); }
    public static void addGameLogConsumer(LogConsumer consumer) { gameLogConsumers.add(consumer); }
    public static void removeGameLogConsumer(LogConsumer consumer) { gameLogConsumers.remove(consumer); }

    /**
     * Updates only the label and step counters; the stage fields keep their values.
     */
    public static void setInstallProgress(String label, int current, int total) {
        installProgressLabel = label;
        installProgressCurrent = current;
        installProgressTotal = total;
    }

    /**
     * Updates only the stage fields; label and step counters are left as they are.
     */
    public static void setInstallStage(String stageName, int stageIndex, int stageCount) {
        installStageName = stageName;
        installStageIndex = stageIndex;
        installStageCount = stageCount;
    }

    /**
     * Sets step and stage together. The install thread and PackDownloader's progress callback both
     * use this form.
     */
    public static void setInstallProgressWithStage(String label, int current, int total,
                                                   String stageName, int stageIndex, int stageCount) {
        installProgressLabel = label;
        installProgressCurrent = current;
        installProgressTotal = total;
        installStageName = stageName;
        installStageIndex = stageIndex;
        installStageCount = stageCount;
    }

    /**
     * Plain set, unlike the compareAndSet that handleInstall uses to claim the flag.
     */
    public static void setInstallInProgress(boolean b) { installInProgress.set(b); }
    public static boolean isInstallInProgress() { return installInProgress.get(); }

    /**
     * Logs a line from code outside this class. It buffers the line without a timestamp, forwards
     * it to LauncherLogger with an [EXT] prefix, and pushes the raw text to stream subscribers.
     * Each subscriber call is wrapped so one failing consumer does not stop the rest.
     */
    public static void appendLauncherLog(String msg) {
        synchronized (launcherLogBuffer) {
            launcherLogBuffer.append(msg).append("\n");
        }
        LauncherLogger.info("[EXT] " + msg);
        for (LogConsumer consumer : logConsumers) {
            try { consumer.onLog(msg); } catch (Exception ignored) {}
        }
    }

    /**
     * Same path without the LauncherLogger call. A line that already came out of the logger is
     * buffered and streamed but not logged a second time.
     */
    public static void appendLauncherLogFromLogger(String msg) {
        synchronized (launcherLogBuffer) {
            launcherLogBuffer.append(msg).append("\n");
        }
        for (LogConsumer consumer : logConsumers) {
            try { consumer.onLog(msg); } catch (Exception ignored) {}
        }
    }

    /**
     * Records one line of game output. It goes into the buffer, into gameLogFile with an HH:mm:ss
     * stamp when that file is set, into the launcher log with a [GAME] prefix, and out to game-log
     * subscribers. Only the file copy carries the stamp.
     */
    public static void appendGameLog(String msg) {
        synchronized (gameLogBuffer) {
            gameLogBuffer.append(msg).append("\n");
            // The file is written inside the buffer lock, so lines in the file keep the buffer's
            // order. A failed write is dropped, and the line still reaches the buffer and the
            // subscribers.
            if (gameLogFile != null) {
                try {
                    String timestamp = java.time.LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                    Files.writeString(gameLogFile, "[" + timestamp + "] " + msg + "\n",
                            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                } catch (Exception ignored) {}
            }
        }
        LauncherLogger.info("[GAME] " + msg);
        for (LogConsumer consumer : gameLogConsumers) {
            try { consumer.onLog(msg); } catch (Exception ignored) {}
        }
    }

    /**
     * Starts a fresh game log for one instance. It empties the buffer, creates instanceDir/logs
     * and truncates game.log to a single header line. If creating the folder fails, gameLogFile
     * keeps its previous value and the error is ignored.
     */
    public static void initGameLog(Path instanceDir) {
        synchronized (gameLogBuffer) {
            gameLogBuffer.setLength(0);
        }
        try {
            Path logsDir = instanceDir.resolve("logs");
            Files.createDirectories(logsDir);
            gameLogFile = logsDir.resolve("game.log");
            Files.writeString(gameLogFile, "=== Game Log " + java.time.LocalDateTime.now() + " ===\n",
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception ignored) {}
    }

    /**
     * Empties only the in-memory buffer; the file and gameLogFile stay as they are.
     */
    public static void clearGameLog() {
        synchronized (gameLogBuffer) {
            gameLogBuffer.setLength(0);
        }
    }

    /**
     * The copy is taken under the lock, so a concurrent append cannot appear half-written in it.
     */
    public static String getGameLogs() {
        synchronized (gameLogBuffer) {
            return gameLogBuffer.toString();
        }
    }

    /**
     * Snapshot of the launcher buffer, taken the same way as getGameLogs.
     */
    public static String getLauncherLogs() {
        synchronized (launcherLogBuffer) {
            return launcherLogBuffer.toString();
        }
    }

    /**
     * Registers a hook that kills game processes started through LaunchService when the JVM shuts
     * down, System.exit included. It then hands control to JavaFX, which calls start on its
     * application thread.
     */
    public static void main(String[] args) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LauncherLogger.info("[JFX] Shutdown signal received...");
            LaunchService.killAllProcesses();
        }));
        launch(args);
    }

    /**
     * Returns a file's bytes from the classpath first, then from the same relative path under the
     * working directory. It gives null when neither exists or reading fails, and never throws.
     */
    private static byte[] readAssetBytes(String resourcePath) {
        try (InputStream in = JFXLauncher.class.getResourceAsStream("/" + resourcePath)) {
            if (in != null) return in.readAllBytes();
        } catch (Exception ignored) {}
        try {
            Path file = Paths.get(resourcePath);
            if (!Files.exists(file)) return null;
            return Files.readAllBytes(file);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a copy of the largest PNG-encoded image inside .ico data. It gives null when the
     * data is shorter than 6 bytes, the first two bytes are not zero, or no entry holds PNG data.
     * Entries in any other encoding are skipped.
     */
    private static byte[] extractIcoPngFrame(byte[] ico) {
        if (ico == null || ico.length < 6) return null;
        if (ico[0] != 0 || ico[1] != 0) return null;
        // Entry count is a little-endian 16-bit value from bytes 4 and 5. For example, bytes 3 and
        // 0 give 3 entries.
        int count = (ico[4] & 0xFF) | ((ico[5] & 0xFF) << 8);
        int bestSize = -1;
        int bestOffset = -1;
        int bestLength = -1;
        for (int i = 0; i < count; i++) {
            // Entries are 16 bytes each after the 6-byte header, so entry 2 starts at 6 + 2*16 =
            // 38. The loop stops at the first entry that would run past the end of the data.
            int off = 6 + i * 16;
            if (off + 16 > ico.length) break;
            int w = ico[off] & 0xFF;
            int h = ico[off + 1] & 0xFF;
            // A width or height byte of 0 counts as 256, so a 0x0 entry scores 65536 and beats a
            // 48x48 entry at 2304. Pixel area decides which frame wins.
            int size = (w == 0 ? 256 : w) * (h == 0 ? 256 : h);
            // Image length and offset are little-endian 32-bit values, taken from entry bytes 8-11
            // and 12-15.
            int len = (ico[off + 8] & 0xFF)
                    | ((ico[off + 9] & 0xFF) << 8)
                    | ((ico[off + 10] & 0xFF) << 16)
                    | ((ico[off + 11] & 0xFF) << 24);
            int imgOff = (ico[off + 12] & 0xFF)
                    | ((ico[off + 13] & 0xFF) << 8)
                    | ((ico[off + 14] & 0xFF) << 16)
                    | ((ico[off + 15] & 0xFF) << 24);
            // Skips entries whose length is not positive or whose data would lie outside the
            // array. An offset with the top bit set reads as negative and is skipped here too.
            if (imgOff < 0 || len <= 0 || imgOff + len > ico.length) continue;
            // The image must start with every byte of PNG_SIGNATURE to be considered.
            boolean isPng = true;
            for (int b = 0; b < PNG_SIGNATURE.length; b++) {
                if (ico[imgOff + b] != PNG_SIGNATURE[b]) {
                    isPng = false;
                    break;
                }
            }
            if (!isPng) continue;
            // Strictly greater, so among PNG frames of equal area the first one listed is kept.
            if (size > bestSize) {
                bestSize = size;
                bestOffset = imgOff;
                bestLength = len;
            }
        }
        if (bestOffset < 0 || bestLength <= 0) return null;
        byte[] png = new byte[bestLength];
        System.arraycopy(ico, bestOffset, png, 0, bestLength);
        return png;
    }

    /**
     * Leading bytes matched one by one against each candidate image in extractIcoPngFrame.
     */
    private static final byte[] PNG_SIGNATURE = new byte[]{
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };

    /**
     * Tries the PNG frame inside the .ico first, then the separate .png file. It returns null when
     * neither gives an image, and start then leaves the window without an icon.
     */
    private static javafx.scene.image.Image loadWindowIcon() {
        try {
            byte[] ico = readAssetBytes("assets/ui/icons/zernmc.ico");
            if (ico != null) {
                byte[] png = extractIcoPngFrame(ico);
                if (png != null) return new javafx.scene.image.Image(new ByteArrayInputStream(png));
            }
            byte[] png = readAssetBytes("assets/ui/icons/zernmc.png");
            if (png == null) return null;
            return new javafx.scene.image.Image(new ByteArrayInputStream(png));
        } catch (Exception e) {
            log("Window icon load error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps ./assets in step with the running launcher version. If the .version marker matches
     * Version.getCurrentVersion, nothing is done. Otherwise the folder is deleted and refilled,
     * first from the server's meta listing, then from the assets/ entries of the launcher JAR if
     * that fails or no server version is known. The marker is written only after a successful
     * fill, so a failed run is retried on the next start.
     */
    private static void extractAssets() {
        try {
            Path assetsDir = Paths.get("assets");
            String currentVersion = Version.getCurrentVersion();
            Path versionFile = assetsDir.resolve(".version");

            // An unreadable marker is treated like an outdated one and falls through to the full
            // refresh.
            if (Files.exists(assetsDir) && Files.exists(versionFile)) {
                try {
                    String existingVersion = Files.readString(versionFile).trim();
                    if (existingVersion.equals(currentVersion)) {
                        log("Assets up to date (v" + currentVersion + ")");
                        return;
                    }
                } catch (Exception ignored) {}
            }

            if (Files.exists(assetsDir)) {
                try {
                    // Reverse path order visits files before their parent directories, so each
                    // directory is already empty when its turn comes. Failures on single paths are
                    // ignored.
                    Files.walk(assetsDir)
                        .sorted(Comparator.reverseOrder())
                        .forEach(p -> {
                            try { Files.deleteIfExists(p); } catch (Exception ignored) {}
                        });
                } catch (Exception ignored) {}
            }

            // The server version only picks which meta listing to fetch; the marker still records
            // the local launcher version.
            String serverVersion = getServerVersion();
            if (serverVersion != null && !serverVersion.isEmpty()) {
                log("Loading assets via meta for version " + serverVersion);
                if (downloadAssetsFromMeta(serverVersion)) {
                    log("Assets loaded via meta");
                    // Written only after every listed file has downloaded and passed its hash
                    // check.
                    Files.writeString(versionFile, currentVersion);
                    return;
                }
                log("Meta unavailable, using fallback");
            }

            log("Extracting assets from JAR...");
            Files.createDirectories(assetsDir);
            // Location of the running code. If it is not an existing .jar, for example a classes
            // directory, nothing is extracted and no marker is written. handleStatic then serves
            // assets from the classpath.
            Path jarPath = Paths.get(JFXLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.exists(jarPath) && jarPath.toString().endsWith(".jar")) {
                try (java.util.jar.JarFile jar = new java.util.jar.JarFile(jarPath.toFile())) {
                    java.util.Enumeration<java.util.jar.JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        java.util.jar.JarEntry entry = entries.nextElement();
                        if (entry.getName().startsWith("assets/")) {
                            // substring(7) drops the leading assets/, so the JAR entry
                            // assets/ui/index.html is written to ui/index.html inside the assets
                            // folder.
                            Path outPath = assetsDir.resolve(entry.getName().substring(7));
                            if (entry.isDirectory()) {
                                Files.createDirectories(outPath);
                            } else {
                                Files.createDirectories(outPath.getParent());
                                try (InputStream is = jar.getInputStream(entry)) {
                                    // REPLACE_EXISTING lets this pass overwrite files left by a
                                    // meta download that stopped part way.
                                    Files.copy(is, outPath, StandardCopyOption.REPLACE_EXISTING);
                                }
                            }
                        }
                    }
                }
                log("Assets extracted from JAR");
                Files.writeString(versionFile, currentVersion);
            }
        } catch (Exception e) {
            log("Error extracting assets: " + e.getMessage());
        }
    }

    /**
     * Asks the server for its launcher version with 3-second connect and read timeouts. A non-200
     * code, a missing version field, or any network or parse error gives null.
     */
    private static String getServerVersion() {
        try {
            URL url = new URL(LAUNCHER_SERVER + "/launcher/version");
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            if (conn.getResponseCode() == 200) {
                try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    JSONObject obj = new JSONObject(sb.toString());
                    if (obj.has("version")) return obj.getString("version");
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Downloads every file in the version's meta listing whose path starts with assets/ into
     * ./assets, and checks each against the SHA-256 in the listing. The first non-200 reply, I/O
     * error or hash mismatch ends the loop and returns false. Files already written stay for the
     * JAR fallback to overwrite.
     */
    private static boolean downloadAssetsFromMeta(String version) {
        try {
            URL metaUrl = new URL(LAUNCHER_SERVER + "/launcher/meta/" + version);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) metaUrl.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) return false;

            try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                JSONObject meta = new JSONObject(sb.toString());

                Path assetsDir = Paths.get("assets");
                Files.createDirectories(assetsDir);

                for (Object fileObj : meta.getJSONArray("files")) {
                    JSONObject file = (JSONObject) fileObj;
                    String path = file.getString("path");
                    if (path.startsWith("assets/")) {
                        // The URL is built from the version and the full listed path. For example,
                        // version 2 and path assets/ui/app.css give
                        // /launcher/file/2/assets/ui/app.css on LAUNCHER_SERVER.
                        String downloadUrl = LAUNCHER_SERVER + "/launcher/file/" + version + "/" + path;
                        // resolveInside rejects listed paths that would leave the assets folder,
                        // such as ones with .. segments. Its IOException ends the whole download
                        // with false.
                        Path outPath = resolveInside(assetsDir, path.substring(7));
                        Files.createDirectories(outPath.getParent());
                        URL fileUrl = new URL(downloadUrl);
                        java.net.HttpURLConnection fileConn = (java.net.HttpURLConnection) fileUrl.openConnection();
                        fileConn.setConnectTimeout(10000);
                        fileConn.setReadTimeout(30000);
                        int code = fileConn.getResponseCode();
                        if (code == 200) {
                            try (InputStream is = fileConn.getInputStream()) {
                                // Without REPLACE_EXISTING, this copy throws if the file already
                                // exists, which also ends the meta path with false.
                                Files.copy(is, outPath);
                            }
                        }
                        // The connection is released before the status is checked, so a non-200
                        // reply still disconnects.
                        fileConn.disconnect();
                        if (code != 200) throw new IOException("HTTP " + code + " for " + path);
                        // The listed hash may carry a sha256: prefix, which is stripped, and the
                        // comparison ignores case. A mismatching file is deleted before the
                        // failure is thrown.
                        if (!file.getString("hash").replace("sha256:", "").equalsIgnoreCase(MinecraftLib.hash(outPath, "SHA-256"))) {
                            Files.delete(outPath);
                            throw new IOException("Hash mismatch for " + path);
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            log("Error loading assets via meta: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the window in a fixed order. Assets are refreshed before the server exists, so
     * handleStatic finds them. The saved session is loaded before the page can ask
     * /api/auto-login. startServer runs before the page URL and scripts are built, because both
     * embed the bound PORT. Any exception is logged and rethrown as a RuntimeException, which ends
     * JavaFX startup.
     */
    @Override
    public void start(javafx.stage.Stage stage) {
        this.mainStage = stage;

        try {
            launcherLogFile = LauncherLogger.getLogFile();
            extractAssets();
            log("Starting JFX UI...");

            log("Loading saved session...");
            boolean sessionLoaded = false;
            // A failing session load is logged and treated like having no saved session.
            try { sessionLoaded = AuthManager.loadSavedSession(); } catch (Exception e) { log("Session load error: " + e.getMessage()); }
            if (sessionLoaded) {
                log("Session loaded for: " + AuthManager.getUsername());
                log("Pass active: " + AuthManager.hasActivePass());
                log("Role: " + AuthManager.getRole() + " (" + AuthManager.getRoleName() + ")");
            } else {
                log("No saved session found, will show login screen");
            }

            log("Starting background network init...");
            Thread netInitThread = new Thread(() -> {
                try {
                    DomainSelector.selectBest();
                    ZHttpClient.checkAllServicesOnStartup();
                    log("Network init complete");
                } catch (Exception e) {
                    log("Network init warning: " + e.getMessage());
                }
            }, "network-init");
            // A daemon thread never keeps the JVM alive on exit. If this thread has not finished,
            // handleInstall sees ZHttpClient.isNetworkInitialized false and runs the service check
            // itself.
            netInitThread.setDaemon(true);
            netInitThread.start();

            startServer();

            WebView webView = new WebView();
            // The view's context menu stays enabled, but the injected script cancels every
            // contextmenu event in the page.
            webView.setContextMenuEnabled(true);
            WebEngine engine = webView.getEngine();
            engine.setJavaScriptEnabled(true);

            // Logs every load state change, and the worker's exception when the load fails.
            engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                log("[UI] Load state: " + oldState + " -> " + newState);
                if (newState == javafx.concurrent.Worker.State.SUCCEEDED) {
                    log("Page loaded");
                } else if (newState == javafx.concurrent.Worker.State.FAILED) {
                    log("[UI] Load FAILED: " + engine.getLoadWorker().getException());
                }
            });

            // JavaScript alert is the channel from page to Java. Messages tagged [LOG] or [ERR] by
            // the wrapped console are logged without the 6-character tag, and anything else is
            // logged as a plain alert.
            engine.setOnAlert(event -> {
                String msg = event.getData();
                if (msg.startsWith("[LOG] ")) {
                    log("[JS] " + msg.substring(6));
                } else if (msg.startsWith("[ERR] ")) {
                    log("[JS ERROR] " + msg.substring(6));
                } else {
                    log("[UI] Alert: " + msg);
                }
            });

            // Runs after every successful load, because each navigation creates a new document
            // without the injected code.
            engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                if (newState == javafx.concurrent.Worker.State.SUCCEEDED) {
                    // Wraps console.log and console.error so each call also raises an alert that
                    // the handler above logs, with objects JSON-stringified. The
                    // _consoleOverridden flag stops a second wrap within one document.
                    engine.executeScript(
                        "if (!window._consoleOverridden) {" +
                        "  window._consoleOverridden = true;" +
                        "  var _origLog = console.log;" +
                        "  var _origErr = console.error;" +
                        "  console.log = function() {" +
                        "    var args = Array.prototype.slice.call(arguments).map(function(a){return typeof a==='object'?JSON.stringify(a):String(a)});" +
                        "    alert('[LOG] ' + args.join(' '));" +
                        "    _origLog.apply(console, arguments);" +
                        "  };" +
                        "  console.error = function() {" +
                        "    var args = Array.prototype.slice.call(arguments).map(function(a){return typeof a==='object'?JSON.stringify(a):String(a)});" +
                        "    alert('[ERR] ' + args.join(' '));" +
                        "    _origErr.apply(console, arguments);" +
                        "  };" +
                        "}"
                    );
                    engine.executeScript(
                        "window.open = function(url, name, features) {" +
                        "  var req = new XMLHttpRequest();" +
                        "  req.open('POST', '/api/open-url', false);" +
                        "  req.send(JSON.stringify({url: url}));" +
                        "  return window;" +
                        "};" +
                        "document.addEventListener('click', function(e) {" +
                        "  var target = e.target;" +
                        "  while (target && target.tagName !== 'A') target = target.parentNode;" +
                        "  if (target && target.href && target.href !== '#' && !target.href.startsWith('http://localhost:" + PORT + "/')) {" +
                        "    e.preventDefault();" +
                        "    var req = new XMLHttpRequest();" +
                        "    req.open('POST', '/api/open-url', false);" +
                        "    req.send(JSON.stringify({url: target.href}));" +
                        "  }" +
                        "}, true);" +
                        "document.addEventListener('contextmenu', function(e) {" +
                        "  e.preventDefault();" +
                        "}, true);"
                    );
                }
            });

            // Loaded through the local server rather than a file URL, so the page's /api/ requests
            // share its origin and pass the pageOnly filter.
            String url = "http://localhost:" + PORT + "/assets/ui/index.html";
            engine.load(url);

            javafx.scene.image.Image windowIcon = loadWindowIcon();
            if (windowIcon != null) {
                stage.getIcons().add(windowIcon);
            }

            stage.setTitle(APP_TITLE);
            // Saved size is used with a floor of 800x600, the same as the minimum size. A saved
            // 640x480 opens at 800x600, and 1280x720 opens as saved.
            int winW = Config.getWindowWidth();
            int winH = Config.getWindowHeight();
            stage.setWidth(Math.max(winW, 800));
            stage.setHeight(Math.max(winH, 600));
            stage.setMinWidth(800);
            stage.setMinHeight(600);
            stage.setScene(new Scene(webView));
            stage.show();
            log("Window displayed");

            // Closing the window kills game processes and stops the server, then asks JavaFX to
            // exit. A daemon watchdog calls System.exit(0) after 2 seconds, so leftover non-daemon
            // threads cannot keep the process running.
            stage.setOnCloseRequest(event -> {
                log("Shutdown signal received...");
                shutdown();
                javafx.application.Platform.exit();
                Thread watchdog = new Thread(() -> {
                    try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                    System.exit(0);
                }, "force-exit");
                watchdog.setDaemon(true);
                watchdog.start();
            });

        } catch (Exception e) {
            log("Error: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Binds the loopback interface on the first free port from PORT upward, trying 20 ports (8080
     * to 8099 with the default), and records it in PORT. A BindException on the last port is
     * rethrown and aborts start; other exceptions propagate at once. Each route then gets its
     * handler and the pageOnly filter.
     */
    private void startServer() throws Exception {
        int maxPortAttempts = 20;
        int port = PORT;
        for (; port < PORT + maxPortAttempts; port++) {
            try {
                // Backlog 0 lets the system choose its default queue length.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                PORT = port;
                break;
            } catch (java.net.BindException e) {
                // Earlier BindExceptions move on to the next port; only the last attempt's failure
                // is thrown.
                if (port == PORT + maxPortAttempts - 1) throw e;
            }
        }

        // HttpServer picks the context with the longest matching path prefix.
        // /api/install/progress, /api/logs/stream and the other longer paths therefore reach their
        // own handlers, not the shorter ones registered before them.
        server.createContext("/api/login", this::handleLogin).getFilters().add(pageOnly);
        server.createContext("/api/auto-login", this::handleAutoLogin).getFilters().add(pageOnly);
        server.createContext("/api/account", this::handleAccount).getFilters().add(pageOnly);
        server.createContext("/api/instances", this::handleInstances).getFilters().add(pageOnly);
        server.createContext("/api/launch", this::handleLaunch).getFilters().add(pageOnly);
        server.createContext("/api/offline/status", this::handleOfflineStatus).getFilters().add(pageOnly);
        server.createContext("/api/offline-launch", this::handleOfflineLaunch).getFilters().add(pageOnly);
        server.createContext("/api/install", this::handleInstall).getFilters().add(pageOnly);
        server.createContext("/api/install/progress", this::handleInstallProgress).getFilters().add(pageOnly);
        server.createContext("/api/network/status", this::handleNetworkStatus).getFilters().add(pageOnly);
        server.createContext("/api/logs", this::handleLogs).getFilters().add(pageOnly);
        server.createContext("/api/logs/stream", this::handleLogsStream).getFilters().add(pageOnly);
        server.createContext("/api/game-logs", this::handleGameLogs).getFilters().add(pageOnly);
        server.createContext("/api/game-logs/stream", this::handleGameLogsStream).getFilters().add(pageOnly);
        server.createContext("/api/mc-versions", this::handleMCVersions).getFilters().add(pageOnly);
        server.createContext("/api/loader-versions", this::handleLoaderVersions).getFilters().add(pageOnly);
        server.createContext("/api/packs", this::handlePacks).getFilters().add(pageOnly);
        server.createContext("/api/settings", this::handleSettings).getFilters().add(pageOnly);
        server.createContext("/api/activate-pass", this::handleActivatePass).getFilters().add(pageOnly);
        server.createContext("/api/register", this::handleRegister).getFilters().add(pageOnly);
        server.createContext("/api/pack-info", this::handlePackInfo).getFilters().add(pageOnly);
        server.createContext("/api/shutdown", this::handleShutdown).getFilters().add(pageOnly);
        server.createContext("/api/exit", this::handleExit).getFilters().add(pageOnly);
        server.createContext("/api/news", this::handleNews).getFilters().add(pageOnly);
        server.createContext("/api/open-url", this::handleOpenUrl).getFilters().add(pageOnly);
        server.createContext("/api/exit-parent", this::handleExitParent).getFilters().add(pageOnly);
        server.createContext("/api/system-info", this::handleSystemInfo).getFilters().add(pageOnly);
        server.createContext("/api/open-log-file", this::handleOpenLogFile).getFilters().add(pageOnly);
        server.createContext("/api/clipboard", this::handleClipboard).getFilters().add(pageOnly);
        server.createContext("/api/friends/list", this::handleFriendList).getFilters().add(pageOnly);
        server.createContext("/api/friends/add", this::handleFriendAdd).getFilters().add(pageOnly);
        server.createContext("/api/friends/remove", this::handleFriendRemove).getFilters().add(pageOnly);
        server.createContext("/api/friends/accept", this::handleFriendAccept).getFilters().add(pageOnly);
        server.createContext("/api/friends/requests", this::handleFriendRequests).getFilters().add(pageOnly);
        server.createContext("/api/friends/status", this::handleFriendStatus).getFilters().add(pageOnly);
        server.createContext("/api/check-updates", this::handleCheckUpdates).getFilters().add(pageOnly);
        server.createContext("/api/update", this::handleUpdate).getFilters().add(pageOnly);
        server.createContext("/api/playtime/sync", this::handlePlaytimeSync).getFilters().add(pageOnly);
        server.createContext("/api/playtime/stats", this::handlePlaytimeStats).getFilters().add(pageOnly);
        server.createContext("/api/whitelist/mods", this::handleWhitelistMods).getFilters().add(pageOnly);
        server.createContext("/api/whitelist/mods/install", this::handleWhitelistInstallMod).getFilters().add(pageOnly);
        server.createContext("/api/mods/toggle", this::handleModsToggle).getFilters().add(pageOnly);
        server.createContext("/api/mods/delete", this::handleModsDelete).getFilters().add(pageOnly);
        server.createContext("/api/pack/open-folder", this::handlePackOpenFolder).getFilters().add(pageOnly);
        server.createContext("/api/pack/settings", this::handlePackSettings).getFilters().add(pageOnly);
        server.createContext("/api/pack/delete", this::handlePackDelete).getFilters().add(pageOnly);
        server.createContext("/api/filemanager", this::handleFileManager).getFilters().add(pageOnly);
        // Prefix matching sends every /api/admin/... path here, and handleAdmin maps the rest of
        // the path onto the remote server.
        server.createContext("/api/admin", this::handleAdmin).getFilters().add(pageOnly);
        // Serves page files. Paths outside /api/ and /assets/ match no context and get
        // HttpServer's own 404.
        server.createContext("/assets/", this::handleStatic).getFilters().add(pageOnly);

        // A cached pool creates threads as needed, so long-lived log streams each hold a thread
        // without starving other requests. Daemon threads do not keep the JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            // The thread name carries the bound port. The stream handlers rename the pool thread
            // they run on.
            Thread t = new Thread(r, "http-server-" + server.getAddress().getPort());
            t.setDaemon(true);
            return t;
        }));
        server.start();

        log("HTTP server on port " + PORT);
    }

    /**
     * Delay 0 stops without waiting for open exchanges. Unlike shutdown, it leaves the executor
     * and game processes alone.
     */
    private void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Reports CPU core count, total RAM in MB and Config's JVM flags.
     */
    private void handleSystemInfo(HttpExchange exchange) {
        try {
            Map<String, Object> info = new HashMap<>();
            info.put("cpuCores", Config.getSystemCpuCores());
            info.put("totalRamMB", Config.getSystemTotalRamMB());
            info.put("systemJvmFlags", Config.getSystemJvmFlags());
            sendJson(exchange, Map.of("success", true, "data", info));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Opens the game log if it exists on disk, otherwise the launcher log, with the desktop's
     * default program, and replies with the opened path.
     */
    private void handleOpenLogFile(HttpExchange exchange) {
        try {
            Path target = null;
            if (gameLogFile != null && Files.exists(gameLogFile)) {
                target = gameLogFile;
            } else if (launcherLogFile != null && Files.exists(launcherLogFile)) {
                target = launcherLogFile;
            }
            if (target != null) {
                // Without AWT Desktop support the reply is an error; no command-line fallback is
                // tried here.
                if (java.awt.Desktop.isDesktopSupported()) {
                    java.awt.Desktop.getDesktop().open(target.toFile());
                    sendJson(exchange, Map.of("success", true, "file", target.toString()));
                } else {
                    sendJson(exchange, Map.of("success", false, "error", "Desktop not supported"));
                }
            } else {
                sendJson(exchange, Map.of("success", false, "error", "No log file found"));
            }
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Puts the body's text field on the system clipboard through AWT. A missing field replies with
     * an error and leaves the clipboard unchanged; an empty string is still copied.
     */
    private void handleClipboard(HttpExchange exchange) {
        try {
            Map<String, String> body = parseJson(exchange.getRequestBody());
            String text = body != null ? body.get("text") : null;
            if (text == null) { sendJson(exchange, Map.of("success", false, "error", "Empty clipboard text")); return; }
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new java.awt.datatransfer.StringSelection(text), null);
            sendJson(exchange, Map.of("success", true));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * The body's url field goes to openInBrowser. A missing or empty url still replies success,
     * while a non-web scheme makes openInBrowser throw, and the reply carries that error.
     */
    private void handleOpenUrl(HttpExchange exchange) {
        try {
            Map<String, String> body = parseJson(exchange.getRequestBody());
            String url = body.get("url");
            if (url != null && !url.isEmpty()) {
                openInBrowser(url);
            }
            sendJson(exchange, Map.of("success", true));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Accepts POST only. Fields come from parseJson, so a missing field reaches api.login as null.
     * On success the reply carries the login result's token, plus pass and role state read from
     * AuthManager after the login.
     */
    private void handleLogin(HttpExchange exchange) {
        try {
            log("handleLogin: " + exchange.getRequestMethod() + " from " + exchange.getRemoteAddress());
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendJson(exchange, Map.of("success", false, "error", "Method not supported"));
                return;
            }

            Map<String, String> body = parseJson(exchange.getRequestBody());
            String username = body.get("username");
            String password = body.get("password");

            ApiResponse<AuthService.LoginResult> result = api.login(username, password);

            if (result.isSuccess()) {
                Map<String, Object> data = new HashMap<>();
                data.put("username", result.getData().getUsername());
                data.put("token", result.getData().getToken());
                data.put("passActive", AuthManager.hasActivePass());
                data.put("role", AuthManager.getRole());
                data.put("roleName", AuthManager.getRoleName());
                sendJson(exchange, Map.of("success", true, "data", data));
                log("Login success: " + username);
            } else {
                log("Login failed: " + result.getError());
                sendJson(exchange, Map.of("success", false, "error", result.getError()));
            }
        } catch (Exception e) {
            // friendlyConnectionError turns the exception into the text that is both logged and
            // returned.
            log("Login error: " + AuthManager.friendlyConnectionError(e));
            sendJson(exchange, Map.of("success", false, "error", AuthManager.friendlyConnectionError(e)));
        }
    }

    /**
     * Reports the current user with pass and role state, or Not authenticated when nobody is
     * logged in.
     */
    private void handleAccount(HttpExchange exchange) {
        try {
            log("handleAccount: isLoggedIn=" + api.isLoggedIn());
            if (!api.isLoggedIn()) {
                log("handleAccount: not authenticated");
                sendJson(exchange, Map.of("success", false, "error", "Not authenticated"));
                return;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("username", api.getCurrentUsername());
            data.put("passActive", AuthManager.hasActivePass());
            data.put("role", AuthManager.getRole());
            data.put("roleName", AuthManager.getRoleName());
            sendJson(exchange, Map.of("success", true, "data", data));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * The page calls this to reuse a stored session. The state is logged first, then
     * AuthManager.tryAutoLogin decides, and the autoLogin field tells the page which way it went.
     */
    private void handleAutoLogin(HttpExchange exchange) {
        try {
            boolean loggedIn = AuthManager.isLoggedIn();
            boolean authExists = AuthManager.authFileExists();
            log("handleAutoLogin: isLoggedIn=" + loggedIn + " authFile=" + authExists);
            if (AuthManager.tryAutoLogin()) {
                Map<String, Object> data = new HashMap<>();
                data.put("username", AuthManager.getUsername());
                data.put("passActive", AuthManager.hasActivePass());
                data.put("role", AuthManager.getRole());
                data.put("roleName", AuthManager.getRoleName());
                sendJson(exchange, Map.of("success", true, "data", data, "autoLogin", true));
                log("Auto-login performed: " + AuthManager.getUsername());
            } else {
                log("handleAutoLogin: no valid session (authFile=" + authExists + ")");
                sendJson(exchange, Map.of("success", false, "autoLogin", false));
            }
        } catch (Exception e) {
            log("handleAutoLogin error: " + e.getMessage());
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Passes the instance list through as data. A HashMap is used because, unlike Map.of, it
     * accepts a null value from getData or getError.
     */
    private void handleInstances(HttpExchange exchange) {
        try {
            ApiResponse<List<InstanceService.InstanceInfo>> result = api.getAllInstances();

            Map<String, Object> response = new HashMap<>();
            response.put("success", result.isSuccess());
            if (result.isSuccess()) {
                response.put("data", result.getData());
            } else {
                response.put("error", result.getError());
            }
            sendJson(exchange, response);
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Needs a login and an existing instance, and a server pack also needs an active pass. The
     * reply carries the process id and status from LaunchService.
     */
    private void handleLaunch(HttpExchange exchange) {
        try {
            if (!api.isLoggedIn()) {
                sendJson(exchange, Map.of("success", false, "error", "Not authenticated"));
                return;
            }

            Map<String, String> body = parseJson(exchange.getRequestBody());
            String name = body.get("name");

            Instance instance = InstanceManager.getInstance(name);
            if (instance == null) {
                sendJson(exchange, Map.of("success", false, "error", "Pack not found"));
                return;
            }
            log("handleLaunch: " + name + " isServerPack=" + instance.isServerPack() + " hasPass=" + AuthManager.hasActivePass() + " isLoggedIn=" + api.isLoggedIn());
            if (instance.isServerPack() && !AuthManager.hasActivePass()) {
                log("handleLaunch: server pack requires active pass");
                sendJson(exchange, Map.of("success", false, "error", "Server pack requires an active pass"));
                return;
            }

            ApiResponse<LaunchService.ProcessInfo> result = api.launch(name);

            if (result.isSuccess()) {
                Map<String, Object> data = new HashMap<>();
                data.put("pid", result.getData().getPid());
                data.put("status", result.getData().getStatus());
                sendJson(exchange, Map.of("success", true, "data", data));
                log("Launched: " + name + " pid=" + result.getData().getPid());
            } else {
                log("Launch failed: " + result.getError());
                sendJson(exchange, Map.of("success", false, "error", result.getError()));
            }
        } catch (Exception e) {
            log("handleLaunch error: " + e.getMessage());
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    private void handleOfflineStatus(HttpExchange exchange) {
        try {
            boolean offline = isOfflineMode();
            sendJson(exchange, Map.of("success", true, "offline", offline));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Launches through the offline path with the given nickname. Unlike handleLaunch, it checks
     * neither login nor pass, only that the instance exists.
     */
    private void handleOfflineLaunch(HttpExchange exchange) {
        try {
            Map<String, String> body = parseJson(exchange.getRequestBody());
            String name = body.get("name");
            String nickname = body.get("nickname");

            Instance instance = InstanceManager.getInstance(name);
            if (instance == null) {
                sendJson(exchange, Map.of("success", false, "error", "Pack not found"));
                return;
            }

            ApiResponse<LaunchService.ProcessInfo> result = api.launch().launchOffline(name, nickname);

            if (result.isSuccess()) {
                Map<String, Object> data = new HashMap<>();
                data.put("pid", result.getData().getPid());
                data.put("status", result.getData().getStatus());
                sendJson(exchange, Map.of("success", true, "data", data));
                log("Offline launched: " + name + " pid=" + result.getData().getPid());
            } else {
                log("Offline launch failed: " + result.getError());
                sendJson(exchange, Map.of("success", false, "error", result.getError()));
            }
        } catch (Exception e) {
            log("handleOfflineLaunch error: " + e.getMessage());
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Offline when the system property read here is true in any case. It is also offline once
     * network init has finished and the main server was found unhealthy. Before init finishes, the
     * health check is not used.
     */
    private boolean isOfflineMode() {
        String prop = System.getProperty("zernmc.offline", "false");
        if ("true".equalsIgnoreCase(prop)) return true;
        if (ZHttpClient.isNetworkInitialized() && !ZHttpClient.isZernServerHealthy()) return true;
        return false;
    }

    /**
     * Starts an install and replies at once; the work runs on a daemon thread that reports through
     * the progress fields. compareAndSet claims installInProgress before anything else, so a
     * second request gets Installation already in progress, and each early return hands the flag
     * back. One loader value downloads a server pack named by version; vanilla installs only the
     * game version; any other loader installs the game plus that loader.
     */
    private void handleInstall(HttpExchange exchange) {
        if (!installInProgress.compareAndSet(false, true)) {
            sendJson(exchange, Map.of("success", false, "error", "Installation already in progress"));
            return;
        }

        try {
            if (!api.isLoggedIn()) {
                installInProgress.set(false);
                sendJson(exchange, Map.of("success", false, "error", "Not authenticated"));
                return;
            }

            Map<String, String> body = parseJson(exchange.getRequestBody());
            String name = body.get("name");
            String version = body.get("version");
            String loader = body.get("loader");
            String loaderVersion = body.get("loaderVersion");
            String preset = body.get("preset");

            log("Install: " + name + " " + version + " " + loader +
                (loaderVersion != null ? " " + loaderVersion : "") +
                (preset != null ? " preset=" + preset : ""));

            ApiResponse<InstanceService.InstanceInfo> createResult = api.instances().createInstance(name);
            if (!createResult.isSuccess()) {
                installInProgress.set(false);
                sendJson(exchange, Map.of("success", false, "error", createResult.getError()));
                return;
            }

            Instance instance = InstanceManager.getInstance(name);
            if (instance == null) {
                installInProgress.set(false);
                sendJson(exchange, Map.of("success", false, "error", "Instance not found"));
                return;
            }

            // For the server-pack loader, game and loader versions are left to the pack install.
            // Other loaders have them stored on the instance before the thread starts.
            if (!"zernmc".equalsIgnoreCase(loader)) {
                instance.setMinecraftVersion(version);
                instance.setLoaderType(loader);
                if (loaderVersion != null) {
                    instance.setLoaderVersion(loaderVersion);
                }
            }
            // The reply goes out before the work begins, and progress is then read through
            // /api/install/progress.
            sendJson(exchange, Map.of("success", true, "message", "Installation started"));
            setInstallProgressWithStage("Preparing...", 0, 100, "Preparing", 0, 4);

            Thread installThread = new Thread(() -> {
                try {
                    boolean success = false;
                    // Runs the full service check here when start's network thread has not
                    // finished yet.
                    if (!ZHttpClient.isNetworkInitialized()) {
                        log("Network init not finished, running full service check (CLI-style)...");
                        ZHttpClient.checkAllServicesOnStartup();
                    }
                    if ("zernmc".equalsIgnoreCase(loader)) {
                        log("[DEBUG] Starting zernmc pack install for version=" + version);
                        setInstallProgressWithStage("Fetching pack info...", 10, 100, "Fetching pack info", 0, 5);
                        PackDownloader downloader = new PackDownloader(instance);
                        // PackDownloader reports percent out of 100 with its own stage numbers,
                        // which are stored as they come.
                        downloader.setProgressCallback((label, pct, stageName, stageIdx, stageCount) ->
                            setInstallProgressWithStage(label, pct, 100, stageName, stageIdx, stageCount));
                        log("[DEBUG] Getting available packs...");
                        List<ServerPack> packs = downloader.getAvailablePacks();
                        log("[DEBUG] Available packs: " + (packs != null ? packs.size() : "null"));
                        ServerPack pack = null;
                        // The pack is matched by exact, case-sensitive name equal to the requested
                        // version, and the first match wins.
                        for (ServerPack p : packs) {
                            log("[DEBUG] Checking pack: " + p.getName() + " vs " + version);
                            if (p.getName().equals(version)) {
                                pack = p;
                                break;
                            }
                        }
                        log("[DEBUG] Selected pack: " + (pack != null ? pack.getName() : "null"));
                        if (pack != null) {
                            try {
                                log("[DEBUG] Calling installOrUpdatePack..." + (preset != null ? " preset=" + preset : ""));
                                // A non-empty preset is stored on the instance before installing,
                                // and handleUpdate later reads it back from the instance.
                                if (preset != null && !preset.isEmpty()) {
                                    instance.setPresetId(preset);
                                }
                                success = downloader.installOrUpdatePack(version, pack, preset);
                                log("[DEBUG] installOrUpdatePack returned: " + success);
                            } catch (Exception e) {
                                log("Pack install error: " + e.getMessage());
                                e.printStackTrace();
                                throw e;
                            }
                            if (success) {
                                setInstallProgressWithStage("Finalizing...", 95, 100, "Finalizing", 4, 5);
                            } else {
                                log("Install error: pack install returned false");
                            }
                        } else {
                            log("Install error: pack not found on server: " + version + " (available: " + (packs != null ? packs.size() : 0) + ")");
                        }
                    } else {
                        MinecraftLib lib = new MinecraftLib(instance);
                        // Vanilla installs go straight from stage 0 to the finalizing stage 2 of
                        // 3; other loaders also pass stage 1.
                        setInstallProgressWithStage("Installing Minecraft...", 20, 100, "Installing Minecraft", 0, 3);
                        if ("vanilla".equalsIgnoreCase(loader)) {
                            success = lib.installMinecraft(version);
                        } else {
                            setInstallProgressWithStage("Installing loader...", 30, 100, "Installing loader", 1, 3);
                            success = lib.installPack(name, version, loader, loaderVersion != null ? loaderVersion : "");
                        }
                        setInstallProgressWithStage("Finalizing...", 90, 100, "Finalizing", 2, 3);
                    }
                    // The flag is cleared first. From then on handleInstallProgress reports
                    // percent 100 whatever the outcome, and only the label and stage name tell
                    // success from failure.
                    setInstallInProgress(false);
                    if (success) {
                        setInstallProgressWithStage("Installation complete!", 100, 100, "Done", 0, 1);
                        log("Installed: " + name);
                    } else {
                        setInstallProgressWithStage("Installation failed", 0, 100, "Failed", 0, 1);
                        log("Install error: " + name);
                    }
                } catch (Throwable e) {
                    log("Install error: " + e.getMessage());
                    setInstallInProgress(false);
                    setInstallProgressWithStage("Error: " + e.getMessage(), 0, 100, "Error", 0, 1);
                }
            });
            installThread.setDaemon(true);
            installThread.start();

        } catch (Exception e) {
            // Failures before the worker starts clear the flag and reply with the error.
            log("Install error: " + e.getMessage());
            setInstallInProgress(false);
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Snapshot for polling. While an install runs, percent is current*100/total truncated, so 45
     * of 120 gives 37. With no install running it is 100, and a total of 0 during an install gives
     * 0.
     */
    private void handleInstallProgress(HttpExchange exchange) {
        try {
            Map<String, Object> progress = new HashMap<>();
            progress.put("label", installProgressLabel);
            progress.put("current", installProgressCurrent);
            progress.put("total", installProgressTotal);
            progress.put("inProgress", installInProgress.get());
            progress.put("stageName", installStageName);
            progress.put("stageIndex", installStageIndex);
            progress.put("stageCount", Math.max(installStageCount, 1));
            if (installInProgress.get() && installProgressTotal > 0) {
                progress.put("percent", (int)(installProgressCurrent * 100.0 / installProgressTotal));
            } else {
                progress.put("percent", installInProgress.get() ? 0 : 100);
            }
            sendJson(exchange, Map.of("success", true, "data", progress));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Passes ZHttpClient's network status map through as data.
     */
    private void handleNetworkStatus(HttpExchange exchange) {
        try {
            sendJson(exchange, Map.of("success", true, "data", ZHttpClient.getNetworkStatus()));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Whole launcher buffer in one reply; /api/logs/stream then carries new lines.
     */
    private void handleLogs(HttpExchange exchange) {
        sendJson(exchange, Map.of("success", true, "data", getLauncherLogs()));
    }

    /**
     * Server-Sent Events stream of launcher log lines. The handler subscribes a consumer that
     * offers into a 5000-line queue, then loops on its pool thread, writing each line as a data
     * event or a heartbeat comment after 10 quiet seconds. Only lines logged after subscribing are
     * sent. A write failure, or an interrupt from shutdown's shutdownNow, ends the loop.
     */
    private void handleLogsStream(HttpExchange exchange) {
        LogConsumer[] consumerRef = new LogConsumer[1];
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.getResponseHeaders().set("Connection", "keep-alive");
            // Length 0 selects chunked transfer, so the response can stay open with no fixed size.
            exchange.sendResponseHeaders(200, 0);
            OutputStream os = exchange.getResponseBody();
            java.util.concurrent.BlockingQueue<String> queue = new java.util.concurrent.LinkedBlockingQueue<>(5000);
            // offer drops lines instead of blocking when the queue is full, so a stalled client
            // never holds up the thread that logged.
            LogConsumer consumer = line -> queue.offer(line);
            consumerRef[0] = consumer;
            addLogConsumer(consumer);
            // The pool thread keeps this name after the stream ends, because pool threads are
            // reused.
            Thread.currentThread().setName("sse-logs-stream");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    String line = queue.poll(10, java.util.concurrent.TimeUnit.SECONDS);
                    if (line != null) {
                        // CR and LF are removed because a line break would end the SSE data field,
                        // and each event ends with a blank line.
                        os.write(("data: " + line.replace("\n", "").replace("\r", "") + "\n\n").getBytes(StandardCharsets.UTF_8));
                    } else {
                        // A comment line keeps the connection active, and writing it fails once
                        // the client has gone, which ends the loop.
                        os.write(": heartbeat\n\n".getBytes(StandardCharsets.UTF_8));
                    }
                    os.flush();
                } catch (InterruptedException ie) {
                    break;
                } catch (Exception e) {
                    break;
                }
            }
        } catch (Exception e) {
            // client disconnected
        } finally {
            // Unsubscribes however the loop ended, so a dead stream no longer receives lines.
            if (consumerRef[0] != null) removeLogConsumer(consumerRef[0]);
            try { exchange.getResponseBody().close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Game buffer since the last initGameLog or clearGameLog, in one reply.
     */
    private void handleGameLogs(HttpExchange exchange) {
        sendJson(exchange, Map.of("success", true, "data", getGameLogs()));
    }

    /**
     * Same stream as handleLogsStream, fed by appendGameLog through the game-log subscribers.
     */
    private void handleGameLogsStream(HttpExchange exchange) {
        LogConsumer[] consumerRef = new LogConsumer[1];
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.getResponseHeaders().set("Connection", "keep-alive");
            exchange.sendResponseHeaders(200, 0);
            OutputStream os = exchange.getResponseBody();
            java.util.concurrent.BlockingQueue<String> queue = new java.util.concurrent.LinkedBlockingQueue<>(5000);
            LogConsumer consumer = line -> queue.offer(line);
            consumerRef[0] = consumer;
            addGameLogConsumer(consumer);
            Thread.currentThread().setName("sse-game-logs-stream");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    String line = queue.poll(10, java.util.concurrent.TimeUnit.SECONDS);
                    if (line != null) {
                        os.write(("data: " + line.replace("\n", "").replace("\r", "") + "\n\n").getBytes(StandardCharsets.UTF_8));
                    } else {
                        os.write(": heartbeat\n\n".getBytes(StandardCharsets.UTF_8));
                    }
                    os.flush();
                } catch (InterruptedException ie) {
                    break;
                } catch (Exception e) {
                    break;
                }
            }
        } catch (Exception e) {
            // client disconnected
        } finally {
            if (consumerRef[0] != null) removeGameLogConsumer(consumerRef[0]);
            try { exchange.getResponseBody().close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Version list from LauncherAPI, passed through unchanged.
     */
    private void handleMCVersions(HttpExchange exchange) {
        try {
            ApiResponse<List<String>> versions = api.getMCVersions();
            if (versions.isSuccess()) {
                sendJson(exchange, Map.of("success", true, "data", versions.getData()));
            } else {
                sendJson(exchange, Map.of("success", false, "error", versions.getError()));
            }
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Query parameters mc and loader select the list; a missing parameter arrives as null.
     */
    private void handleLoaderVersions(HttpExchange exchange) {
        try {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getQuery());
            String mcVersion = params.get("mc");
            String loader = params.get("loader");
            ApiResponse<List<String>> versions = api.getLoaderVersions(mcVersion, loader);
            if (versions.isSuccess()) {
                sendJson(exchange, Map.of("success", true, "data", versions.getData()));
            } else {
                sendJson(exchange, Map.of("success", false, "error", versions.getError()));
            }
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Server pack list as name-value maps from LauncherAPI.
     */
    private void handlePacks(HttpExchange exchange) {
        try {
            ApiResponse<List<Map<String, String>>> result = api.getZernMCPacks();
            if (result.isSuccess()) {
                sendJson(exchange, Map.of("success", true, "data", result.getData()));
            } else {
                sendJson(exchange, Map.of("success", false, "error", result.getError()));
            }
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Fetches /news from ZHttpClient's base URL with 5-second timeouts and returns the body text,
     * unparsed, as the data string. Any other status is reported with its code.
     */
    private void handleNews(HttpExchange exchange) {
        try {
            URL url = new URL(ZHttpClient.getBaseUrl() + "/news");
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            int code = conn.getResponseCode();
            if (code == 200) {
                byte[] body = conn.getInputStream().readAllBytes();
                String raw = new String(body, StandardCharsets.UTF_8);
                sendJson(exchange, Map.of("success", true, "data", raw));
            } else {
                sendJson(exchange, Map.of("success", false, "error", "Server returned " + code));
            }
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Needs a login and a non-empty pass_code; the outcome and any error come from
     * api.activatePass.
     */
    private void handleActivatePass(HttpExchange exchange) {
        try {
            if (!api.isLoggedIn()) {
                sendJson(exchange, Map.of("success", false, "error", "Not authenticated"));
                return;
            }
            Map<String, String> body = parseJson(exchange.getRequestBody());
            String code = body.get("pass_code");
            if (code == null || code.isEmpty()) {
                sendJson(exchange, Map.of("success", false, "error", "Enter pass code"));
                return;
            }
            ApiResponse<Boolean> result = api.activatePass(code);
            if (result.isSuccess()) {
                sendJson(exchange, Map.of("success", true, "message", "Pass activated!"));
                log("Pass activated");
            } else {
                sendJson(exchange, Map.of("success", false, "error", result.getError()));
            }
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Rejects missing or empty fields before calling api.register; the success reply has the same
     * shape as handleLogin's.
     */
    private void handleRegister(HttpExchange exchange) {
        try {
            Map<String, String> body = parseJson(exchange.getRequestBody());
            String username = body.get("username");
            String password = body.get("password");
            if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
                sendJson(exchange, Map.of("success", false, "error", "Fill all fields"));
                return;
            }
            ApiResponse<AuthService.LoginResult> result = api.register(username, password);
            if (result.isSuccess()) {
                Map<String, Object> data = new HashMap<>();
                data.put("username", result.getData().getUsername());
                data.put("token", result.getData().getToken());
                data.put("passActive", AuthManager.hasActivePass());
                data.put("role", AuthManager.getRole());
                data.put("roleName", AuthManager.getRoleName());
                sendJson(exchange, Map.of("success", true, "data", data));
                log("Registered: " + username);
            } else {
                sendJson(exchange, Map.of("success", false, "error", result.getError()));
            }
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", AuthManager.friendlyConnectionError(e)));
        }
    }

    /**
     * Describes an instance folder for the pack page. It lists mods with metadata read from inside
     * each jar, up to 20 screenshots, up to 20 world folders and the 5 newest log files. A missing
     * subfolder gives an empty list.
     */
    private void handlePackInfo(HttpExchange exchange) {
        try {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getQuery());
            String name = params.get("name");
            if (name == null || name.isEmpty()) {
                sendJson(exchange, Map.of("success", false, "error", "Missing pack name"));
                return;
            }

            Instance instance = InstanceManager.getInstance(name);
            if (instance == null) {
                sendJson(exchange, Map.of("success", false, "error", "Pack not found"));
                return;
            }

            Path dir = instance.getPath();
            Map<String, Object> info = new HashMap<>();

            // Mods: read fabric.mod.json / mods.toml for each jar (handles .jar, .jar.disabled)
            List<Map<String, Object>> modsList = new ArrayList<>();
            Path modsDir = dir.resolve("mods");
            if (Files.exists(modsDir)) {
                try (var files = Files.list(modsDir)) {
                    files.forEach(p -> {
                        String fn = p.getFileName().toString();
                        boolean isJar = fn.endsWith(".jar");
                        boolean isDisabled = fn.endsWith(".jar.disabled");
                        // Only names ending .jar or .jar.disabled count; other files in mods are
                        // ignored.
                        if (!isJar && !isDisabled) return;

                        // Drops the 9-character .disabled suffix, so x.jar.disabled becomes x.jar.
                        String display = isDisabled ? fn.substring(0, fn.length() - 9) : fn;
                        Map<String, Object> m = new HashMap<>();
                        m.put("fileName", fn);

                        String modId = null, modName = null, modVer = null;
                        try (java.util.jar.JarFile zf = new java.util.jar.JarFile(p.toFile())) {
                            // fabric.mod.json is checked first. Without it, the three toml
                            // locations are tried in the order below, and the first one present is
                            // read.
                            java.util.zip.ZipEntry e = zf.getEntry("fabric.mod.json");
                            if (e != null) {
                                String json = new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                                JSONObject jo = new JSONObject(json);
                                modId = jo.optString("id", null);
                                modName = jo.optString("name", null);
                                modVer = jo.optString("version", null);
                            } else {
                                e = zf.getEntry("META-INF/mods.toml");
                                if (e == null) e = zf.getEntry("META-INF/neoforge.mods.toml");
                                if (e == null) e = zf.getEntry("mods.toml");
                                if (e != null) {
                                    String toml = new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                                    // Each key takes the first quoted match anywhere in the toml
                                    // text; a key that is absent leaves its value null.
                                    java.util.regex.Matcher mid = java.util.regex.Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
                                    if (mid.find()) modId = mid.group(1);
                                    java.util.regex.Matcher dname = java.util.regex.Pattern.compile("displayName\\s*=\\s*\"([^\"]+)\"").matcher(toml);
                                    if (dname.find()) modName = dname.group(1);
                                    java.util.regex.Matcher ver = java.util.regex.Pattern.compile("version\\s*=\\s*\"([^\"]+)\"").matcher(toml);
                                    if (ver.find()) modVer = ver.group(1);
                                }
                            }
                        } catch (Exception ignored) {}

                        // displayName falls back to modId, then to the file name. modId falls back
                        // to the file name without .jar, and version falls back to ?.
                        m.put("displayName", modName != null ? modName : (modId != null ? modId : display));
                        m.put("modId", modId != null ? modId : display.replace(".jar", ""));
                        m.put("version", modVer != null ? modVer : "?");
                        m.put("enabled", !isDisabled);
                        // Size is 0 when it cannot be read.
                        try { m.put("size", Files.size(p)); } catch (Exception ignored) { m.put("size", 0L); }
                        modsList.add(m);
                    });
                } catch (Exception ignored) {}

                // Sorted by display name, ignoring case.
                modsList.sort((a, b) -> String.valueOf(a.get("displayName")).compareToIgnoreCase(String.valueOf(b.get("displayName"))));
            }
            info.put("modsCount", modsList.size());
            info.put("mods", modsList);

            // Screenshots
            List<String> screenshots = new ArrayList<>();
            Path screenshotsDir = dir.resolve("screenshots");
            if (Files.exists(screenshotsDir)) {
                try (var files = Files.list(screenshotsDir)) {
                    // The extension match ignores case. The 20 names kept are the first returned
                    // by Files.list, whose order is not sorted.
                    files.filter(p -> {
                        String n = p.getFileName().toString().toLowerCase();
                        return n.endsWith(".png") || n.endsWith(".jpg");
                    })
                    .limit(20)
                    .forEach(p -> screenshots.add(p.getFileName().toString()));
                }
            }
            info.put("screenshots", screenshots);

            // Worlds
            List<String> worlds = new ArrayList<>();
            Path savesDir = dir.resolve("saves");
            if (Files.exists(savesDir)) {
                try (var dirs = Files.list(savesDir)) {
                    // Any subfolder of saves counts as a world, taking the first 20 in listing
                    // order.
                    dirs.filter(path -> Files.isDirectory(path))
                        .limit(20)
                        .forEach(p -> worlds.add(p.getFileName().toString()));
                }
            }
            info.put("worlds", worlds);

            // Logs
            List<String> recentLogs = new ArrayList<>();
            Path logsDir = dir.resolve("logs");
            if (Files.exists(logsDir)) {
                try (var files = Files.list(logsDir)) {
                    // Names ending .log or .txt, newest modification time first. A file whose time
                    // cannot be read compares as equal.
                    files.filter(p -> p.toString().endsWith(".log") || p.toString().endsWith(".txt"))
                         .sorted((a, b) -> {
                             try {
                                 return Long.compare(Files.getLastModifiedTime(b).toMillis(), Files.getLastModifiedTime(a).toMillis());
                             } catch (Exception e) { return 0; }
                         })
                         .limit(5)
                         .forEach(p -> recentLogs.add(p.getFileName().toString()));
                }
            }
            info.put("recentLogs", recentLogs);

            sendJson(exchange, Map.of("success", true, "data", info));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * GET returns every setting plus system facts; POST applies only the keys present in the body.
     * Numeric fields use Integer.parseInt, which works because parseJson writes whole JSON numbers
     * without a fraction (1024, not 1024.0). A bad number fails the request, and keys applied
     * before it stay saved.
     */
    private void handleSettings(HttpExchange exchange) {
        try {
            log("handleSettings: " + exchange.getRequestMethod());
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> body = parseJson(exchange.getRequestBody());
                if (body.containsKey("maxMemory")) Config.setMaxMemory(Integer.parseInt(body.get("maxMemory")));
                if (body.containsKey("windowWidth")) Config.setWindowWidth(Integer.parseInt(body.get("windowWidth")));
                if (body.containsKey("windowHeight")) Config.setWindowHeight(Integer.parseInt(body.get("windowHeight")));
                if (body.containsKey("extraJvmArgs")) Config.setExtraJvmArgs(body.get("extraJvmArgs"));
                if (body.containsKey("javaPath")) Config.setJavaPath(body.get("javaPath"));
                if (body.containsKey("locale")) Config.setLocale(body.get("locale"));
                // Boolean.parseBoolean gives true only for the text true, in any case; anything
                // else sets false.
                if (body.containsKey("systemBasedJvm")) Config.setSystemBasedJvm(Boolean.parseBoolean(body.get("systemBasedJvm")));
                if (body.containsKey("onboardedVersion")) Config.setOnboardedVersion(body.get("onboardedVersion"));
                if (body.containsKey("completedOnboardBlocks")) Config.setCompletedOnboardBlocks(body.get("completedOnboardBlocks"));
                Map<String, Object> res = new HashMap<>();
                res.put("success", true);
                res.put("maxMemory", Config.getMaxMemory());
                sendJson(exchange, res);
                return;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("maxMemory", Config.getMaxMemory());
            data.put("serverUrl", Config.getServerUrl());
            data.put("instancesDir", Config.getInstancesDir().toString());
            data.put("windowWidth", Config.getWindowWidth());
            data.put("windowHeight", Config.getWindowHeight());
            data.put("extraJvmArgs", Config.getExtraJvmArgs());
            data.put("javaPath", Config.getJavaPath());
            data.put("locale", Config.getLocale());
            data.put("systemBasedJvm", Config.isSystemBasedJvm());
            data.put("onboardedVersion", Config.getOnboardedVersion());
            data.put("completedOnboardBlocks", Config.getCompletedOnboardBlocks());
            data.put("cpuCores", Config.getSystemCpuCores());
            data.put("totalRamMB", Config.getSystemTotalRamMB());
            data.put("systemJvmFlags", Config.getSystemJvmFlags());
            sendJson(exchange, Map.of("success", true, "data", data));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Splits a raw query into decoded pairs. A pair without exactly one = is dropped, so bare
     * keys, empty values like name= and values containing = are skipped. A later duplicate key
     * overwrites an earlier one.
     */
    private Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=");
            if (kv.length == 2) {
                try {
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                               URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                } catch (Exception ignored) {}
            }
        }
        return params;
    }

    /**
     * Kills game processes and stops the server, then exits the JVM with status 0; no reply is
     * sent.
     */
    private void handleShutdown(HttpExchange exchange) {
        log("Shutdown request received...");
        shutdown();
        System.exit(0);
    }

    private void handleExit(HttpExchange exchange) {
        log("Exiting...");
        // Same steps as handleShutdown under its own route.
        shutdown();
        System.exit(0);
    }

    /**
     * Same steps as handleExit, but the process ends with status 240 instead of 0.
     */
    private void handleExitParent(HttpExchange exchange) {
        log("Terminating parent process...");
        shutdown();
        System.exit(240);
    }

    /**
     * Kills game processes, stops the server without delay and interrupts the handler pool. The
     * interrupt ends open log streams waiting in poll.
     */
    private void shutdown() {
        LaunchService.killAllProcesses();
        if (server != null) {
            server.stop(0);
            // The cast holds because startServer sets a cached thread pool as the executor.
            java.util.concurrent.ExecutorService exec = (java.util.concurrent.ExecutorService) server.getExecutor();
            if (exec != null) exec.shutdownNow();
        }
    }

    /**
     * JavaFX calls this when the application exits, including after Platform.exit in the window's
     * close handler.
     */
    @Override
    public void stop() {
        LauncherLogger.info("[JFX] Application stop() called, releasing resources...");
        shutdown();
        LauncherLogger.info("[JFX] Clean shutdown complete");
    }

    /**
     * Serves a file under ./assets for a URL path such as /assets/ui/index.html. The leading slash
     * is dropped, the path is resolved against the working directory, and it must stay inside
     * ./assets. The disk copy wins, the classpath is tried next, and text types get
     * __LAUNCHER_VERSION__ replaced with the current version.
     */
    private void handleStatic(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            log("[UI] Request: " + path);

            String relativePath = path.startsWith("/") ? path.substring(1) : path;
            // normalize collapses .. segments before the check, so /assets/../x resolves outside
            // assets and is refused with 403.
            Path file = Paths.get(relativePath).toAbsolutePath().normalize();
            Path assetsDir = Paths.get("assets").toAbsolutePath().normalize();

            if (!file.startsWith(assetsDir)) {
                log("[UI] Forbidden: " + file);
                exchange.sendResponseHeaders(403, 0);
                exchange.close();
                return;
            }

            byte[] content = null;
            String source = null;

            // A directory is not read from disk and falls through to the classpath lookup.
            if (Files.exists(file) && !Files.isDirectory(file)) {
                content = Files.readAllBytes(file);
                source = "disk";
            } else {
                try (var in = getClass().getResourceAsStream("/" + relativePath)) {
                    if (in != null) {
                        content = in.readAllBytes();
                        source = "jar";
                    }
                }
            }

            if (content == null) {
                log("[UI] File not found: " + file + " (not bundled in jar either)");
                exchange.sendResponseHeaders(404, 0);
                exchange.close();
                return;
            }

            log("[UI] Loaded " + content.length + " bytes from " + source + ": " + path);

            String ct = getContentType(path);
            // Only text/ types are rewritten. .js is typed application/javascript and is sent
            // unchanged.
            if (ct.startsWith("text/")) {
                String text = new String(content, StandardCharsets.UTF_8);
                text = text.replace("__LAUNCHER_VERSION__", Version.getCurrentVersion());
                content = text.getBytes(StandardCharsets.UTF_8);
            }

            exchange.getResponseHeaders().set("Content-Type", ct);
            // The length is taken after substitution, so it matches the bytes written.
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        } catch (Exception e) {
            log("[UI] Error serving: " + e.getMessage());
            // If headers were already sent this throws and is ignored; the exchange is closed
            // either way.
            try { exchange.sendResponseHeaders(500, -1); } catch (IOException ignored) {}
            exchange.close();
        }
    }

    /**
     * html, css and js get fixed types with UTF-8. Other extensions use the JDK's name-based
     * table, and unknown ones become application/octet-stream.
     */
    private String getContentType(String path) {
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".css")) return "text/css; charset=utf-8";
        if (path.endsWith(".js")) return "application/javascript; charset=utf-8";
        String type = java.net.URLConnection.guessContentTypeFromName(path);
        return type != null ? type : "application/octet-stream";
    }

    /**
     * Reads a JSON object body into a flat string map. Nested objects, arrays and booleans use
     * toString, and JSON null stays null. Invalid JSON, a non-object body or a read error gives an
     * empty map, and an empty body parses to null and also gives an empty map. Callers therefore
     * see missing fields rather than an exception.
     */
    private Map<String, String> parseJson(InputStream body) {
        try {
            byte[] rawBytes = body.readAllBytes();
            log("parseJson: " + rawBytes.length + " bytes");
            String raw = new String(rawBytes, StandardCharsets.UTF_8);
            @SuppressWarnings("unchecked")
            Map<?, ?> rawMap = gson.fromJson(raw, Map.class);
            Map<String, String> result = new HashMap<>();
            if (rawMap != null) {
                for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                    String key = entry.getKey() != null ? entry.getKey().toString() : null;
                    String value = null;
                    Object v = entry.getValue();
                    if (v instanceof Number n) {
                        // Gson reads numbers as doubles. A value equal to its long form has no
                        // fraction, so 3.0 becomes 3 while 2.5 stays 2.5. 1e20 is outside long
                        // range, fails this test and is written as 1.0E20.
                        if (n.doubleValue() == n.longValue()) {
                            value = String.valueOf(n.longValue());
                        } else {
                            value = String.valueOf(n.doubleValue());
                        }
                    } else {
                        value = v != null ? v.toString() : null;
                    }
                    if (key != null) result.put(key, value);
                }
            }
            return result;
        } catch (Exception e) {
            log("parseJson error: " + e.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * Accepts only http and https URLs; anything else, such as file: or a string without a scheme,
     * throws IllegalArgumentException to the caller. Desktop.browse is tried first and xdg-open is
     * the fallback, and a second failure is only logged.
     */
    private void openInBrowser(String url) {
        if (url == null || url.isEmpty()) return;
        String scheme = java.net.URI.create(url).getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("Not a web link: " + url);
        }
        try {
            java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
        } catch (Exception e) {
            try {
                new ProcessBuilder("xdg-open", url).start();
            } catch (Exception e2) {
                log("Failed to open browser: " + e2.getMessage());
            }
        }
    }

    /**
     * Serialises the map with Gson and always answers HTTP 200, so failure shows only in the
     * success field. The exchange is closed here, and a write error is only logged.
     */
    private void sendJson(HttpExchange exchange, Map<String, Object> response) {
        try {
            String json = gson.toJson(response);
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        } catch (Exception e) {
            log("sendJson error: " + e.getMessage());
        }
    }

    /**
     * Like sendJson for text that is already JSON. It passes remote replies through unchanged,
     * also with status 200.
     */
    private void sendRawJson(HttpExchange exchange, String json) {
        try {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        } catch (Exception e) {
            log("sendRawJson error: " + e.getMessage());
        }
    }

    private String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Calls LAUNCHER_SERVER, adding the bearer token when one is set; an empty token or 0 sends no
     * header. The body is written only when non-empty. For status 400 and above the error stream
     * is read instead, so remote error JSON comes back as a normal return value rather than an
     * exception.
     */
    private String remoteApiCall(String method, String path, String body) throws Exception {
        URL url = new URL(LAUNCHER_SERVER + path);
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "ZernMC-Launcher/1.0");
        String token = AuthManager.getAccessToken();
        if (token != null && !token.isEmpty() && !token.equals("0")) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        if (body != null && !body.isEmpty()) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }

        int code = conn.getResponseCode();
        try (InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Relays the remote friends list as it is.
     */
    private void handleFriendList(HttpExchange exchange) {
        try {
            String response = remoteApiCall("GET", "/api/friends/list", null);
            sendRawJson(exchange, response);
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Forwards the page's raw body to the remote endpoint of the same path and relays the reply as
     * it is.
     */
    private void handleFriendAdd(HttpExchange exchange) {
        try {
            String body = readBody(exchange);
            String response = remoteApiCall("POST", "/api/friends/add", body);
            sendRawJson(exchange, response);
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Same pass-through as handleFriendAdd for removal.
     */
    private void handleFriendRemove(HttpExchange exchange) {
        try {
            String body = readBody(exchange);
            String response = remoteApiCall("POST", "/api/friends/remove", body);
            sendRawJson(exchange, response);
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Same pass-through as handleFriendAdd for accepting a request.
     */
    private void handleFriendAccept(HttpExchange exchange) {
        try {
            String body = readBody(exchange);
            String response = remoteApiCall("POST", "/api/friends/accept", body);
            sendRawJson(exchange, response);
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * GET with no body, relayed as it is.
     */
    private void handleFriendRequests(HttpExchange exchange) {
        try {
            String response = remoteApiCall("GET", "/api/friends/requests", null);
            sendRawJson(exchange, response);
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * POST with the page's body, unlike list and requests, which are GETs with none.
     */
    private void handleFriendStatus(HttpExchange exchange) {
        try {
            String body = readBody(exchange);
            String response = remoteApiCall("POST", "/api/friends/status", body);
            sendRawJson(exchange, response);
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Same pass-through, sending the page's playtime data as a POST body.
     */
    private void handlePlaytimeSync(HttpExchange exchange) {
        try {
            String body = readBody(exchange);
            String response = remoteApiCall("POST", "/api/playtime/sync", body);
            sendRawJson(exchange, response);
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * GET with no body; the remote statistics are relayed as they are.
     */
    private void handlePlaytimeStats(HttpExchange exchange) {
        try {
            String response = remoteApiCall("GET", "/api/playtime/stats", null);
            sendRawJson(exchange, response);
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Compares the remote manifest version with the version stored on the instance. Server 5 and
     * local 3 give hasUpdate true, and equal numbers give false. Only server packs can be checked.
     */
    private void handleCheckUpdates(HttpExchange exchange) {
        try {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getQuery());
            String name = params.get("name");
            if (name == null || name.isBlank()) {
                sendJson(exchange, Map.of("success", false, "error", "Missing 'name' parameter"));
                return;
            }

            Instance instance = InstanceManager.getInstance(name);
            if (instance == null) {
                sendJson(exchange, Map.of("success", false, "error", "Instance not found"));
                return;
            }
            if (!instance.isServerPack()) {
                sendJson(exchange, Map.of("success", false, "error", "Not a server pack"));
                return;
            }

            PackDownloader downloader = new PackDownloader(instance);
            String packName = instance.getServerPackName();
            PackDownloader.PackManifest manifest = downloader.getPackManifest(packName);

            if (manifest == null) {
                sendJson(exchange, Map.of("success", false, "error", "Failed to fetch pack manifest"));
                return;
            }

            int serverVersion = manifest.getVersion();
            int localVersion = instance.getServerVersion();

            sendJson(exchange, Map.of("success", true, "data", Map.of(
                "hasUpdate", serverVersion > localVersion,
                "serverVersion", serverVersion,
                "localVersion", localVersion
            )));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Runs the pack update on the request thread, so the reply waits for it. It reuses the
     * instance's stored preset when there is one, and replies with the instance's version read
     * after the update.
     */
    private void handleUpdate(HttpExchange exchange) {
        try {
            Map<String, String> body = parseJson(exchange.getRequestBody());
            String name = body.get("name");
            if (name == null || name.isBlank()) {
                sendJson(exchange, Map.of("success", false, "error", "Missing 'name'"));
                return;
            }

            Instance instance = InstanceManager.getInstance(name);
            if (instance == null) {
                sendJson(exchange, Map.of("success", false, "error", "Instance not found"));
                return;
            }
            if (!instance.isServerPack()) {
                sendJson(exchange, Map.of("success", false, "error", "Not a server pack"));
                return;
            }

            PackDownloader downloader = new PackDownloader(instance);
            String packName = instance.getServerPackName();
            String preset = instance.getPresetId();
            boolean success;
            if (preset != null && !preset.isEmpty()) {
                success = downloader.updatePack(packName, preset);
            } else {
                success = downloader.updatePack(packName);
            }

            if (success) {
                sendJson(exchange, Map.of("success", true, "data", Map.of(
                    "version", instance.getServerVersion()
                )));
            } else {
                sendJson(exchange, Map.of("success", false, "error", "Update failed"));
            }
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Turns the server's plain-text whitelist into JSON, one mod per non-empty name::size::hash
     * line; a.jar::1024::abc gives name a.jar, size 1024 and hash abc. Lines with fewer than three
     * parts are skipped, and a size that is not a number fails the whole request.
     */
    private void handleWhitelistMods(HttpExchange exchange) {
        try {
            if (!api.isLoggedIn()) {
                sendJson(exchange, Map.of("success", false, "error", "Not authenticated"));
                return;
            }
            String response = ZHttpClient.get("/whitelist/mods");
            List<Map<String, Object>> mods = new ArrayList<>();
            for (String line : response.split("\n")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                String[] parts = line.split("::");
                if (parts.length >= 3) {
                    Map<String, Object> mod = new HashMap<>();
                    mod.put("name", parts[0].trim());
                    mod.put("size", Long.parseLong(parts[1].trim()));
                    mod.put("hash", parts[2].trim());
                    mods.add(mod);
                }
            }
            sendJson(exchange, Map.of("success", true, "data", mods));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Downloads one whitelisted mod into an instance's mods folder. modName must resolve inside
     * that folder, and the download URL is built from modHash and modName as given.
     */
    private void handleWhitelistInstallMod(HttpExchange exchange) {
        try {
            if (!api.isLoggedIn()) {
                sendJson(exchange, Map.of("success", false, "error", "Not authenticated"));
                return;
            }
            Map<String, String> body = parseJson(exchange.getRequestBody());
            String instanceName = body.get("instance");
            String modName = body.get("modName");
            String modHash = body.get("modHash");
            if (instanceName == null || modName == null || modHash == null) {
                sendJson(exchange, Map.of("success", false, "error", "Missing parameters"));
                return;
            }
            Instance instance = InstanceManager.getInstance(instanceName);
            if (instance == null) {
                sendJson(exchange, Map.of("success", false, "error", "Instance not found"));
                return;
            }
            Path modsDir = instance.getPath().resolve("mods");
            Files.createDirectories(modsDir);
            Path targetFile = resolveInside(modsDir, modName);
            String url = ZHttpClient.getBaseUrl() + "/whitelist/mods/" + modHash + "/" + modName;
            ZHttpClient.downloadFileWithSmartProxy(url, targetFile);
            sendJson(exchange, Map.of("success", true, "message", modName + " installed"));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Enables or disables a mod by renaming it between x.jar and x.jar.disabled; a missing enable
     * field means enable. Server packs are refused.
     */
    private void handleModsToggle(HttpExchange exchange) {
        try {
            Map<String, String> body = parseJson(exchange.getRequestBody());
            String instName = body.get("instance");
            String file = body.get("file");
            String enStr = body.get("enable");
            if (instName == null || file == null) { sendJson(exchange, Map.of("success", false, "error", "Missing params")); return; }
            boolean enable = enStr == null || enStr.equals("true");
            Instance inst = InstanceManager.getInstance(instName);
            if (inst == null) { sendJson(exchange, Map.of("success", false, "error", "Pack not found")); return; }
            if (inst.isServerPack()) { sendJson(exchange, Map.of("success", false, "error", "Cannot toggle mods in server pack (only whitelist)")); return; }
            Path modsDir = inst.getPath().resolve("mods");
            Path src = resolveInside(modsDir, file);
            // When the named file is absent, the other form is tried: name plus .disabled when
            // enabling, and the name without .disabled when disabling. If neither exists, the
            // reply is File not found.
            if (!Files.exists(src)) {
                String alt = enable ? file + ".disabled" : file.replace(".disabled", "");
                Path altSrc = resolveInside(modsDir, alt);
                if (Files.exists(altSrc)) {
                    src = altSrc;
                } else if (enable && file.endsWith(".jar")) {
                    Path disabledSrc = resolveInside(modsDir, file + ".disabled");
                    if (Files.exists(disabledSrc)) {
                        src = disabledSrc;
                        file = file + ".disabled";
                    } else {
                        sendJson(exchange, Map.of("success", false, "error", "File not found: " + file));
                        return;
                    }
                } else {
                    sendJson(exchange, Map.of("success", false, "error", "File not found: " + file));
                    return;
                }
            }
            Path dst;
            // Worked case: enabling x.jar while only x.jar.disabled exists uses that file as src.
            // The file name has no .disabled suffix but src does, so dst becomes x.jar. Asking for
            // the state a file already has replies success without moving anything.
            if (enable) {
                if (file.endsWith(".disabled")) {
                    String base = file.substring(0, file.length() - 9);
                    dst = resolveInside(modsDir, base);
                } else if (src.getFileName().toString().endsWith(".disabled")) {
                    dst = resolveInside(modsDir, src.getFileName().toString().replace(".disabled", ""));
                } else {
                    sendJson(exchange, Map.of("success", true)); return;
                }
            } else {
                if (file.endsWith(".jar")) {
                    dst = resolveInside(modsDir, file + ".disabled");
                } else if (src.getFileName().toString().endsWith(".jar")) {
                    dst = resolveInside(modsDir, src.getFileName() + ".disabled");
                } else {
                    sendJson(exchange, Map.of("success", true)); return;
                }
            }
            // An existing target is removed first, so the rename replaces a file of the other
            // form.
            if (Files.exists(dst)) Files.delete(dst);
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
            sendJson(exchange, Map.of("success", true));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Deletes one file from a non-server instance's mods folder; the name must resolve to a file
     * inside it.
     */
    private void handleModsDelete(HttpExchange exchange) {
        try {
            Map<String, String> body = parseJson(exchange.getRequestBody());
            String instName = body.get("instance");
            String file = body.get("file");
            if (instName == null || file == null) { sendJson(exchange, Map.of("success", false, "error", "Missing params")); return; }
            Instance inst = InstanceManager.getInstance(instName);
            if (inst == null) { sendJson(exchange, Map.of("success", false, "error", "Pack not found")); return; }
            if (inst.isServerPack()) { sendJson(exchange, Map.of("success", false, "error", "Cannot delete mods in server pack")); return; }
            Path target = resolveInside(inst.getPath().resolve("mods"), file);
            if (!Files.exists(target)) { sendJson(exchange, Map.of("success", false, "error", "File not found")); return; }
            Files.delete(target);
            sendJson(exchange, Map.of("success", true));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * The name comes from the JSON body, or from the query string if absent there. The folder
     * opens through Desktop, or through an OS-specific command when Desktop is unsupported. Any
     * failure then tries xdg-open, and if that also fails the reply carries the first failure's
     * message.
     */
    private void handlePackOpenFolder(HttpExchange exchange) {
        try {
            Map<String, String> body = parseJson(exchange.getRequestBody());
            String name = body.get("name");
            if (name == null) { Map<String, String> q = parseQuery(exchange.getRequestURI().getQuery()); name = q.get("name"); }
            if (name == null || name.isBlank()) { sendJson(exchange, Map.of("success", false, "error", "Missing name")); return; }
            Instance inst = InstanceManager.getInstance(name);
            if (inst == null) { sendJson(exchange, Map.of("success", false, "error", "Pack not found")); return; }
            Path dir = inst.getPath();
            try {
                if (java.awt.Desktop.isDesktopSupported()) {
                    java.awt.Desktop.getDesktop().open(dir.toFile());
                } else {
                    String os = System.getProperty("os.name").toLowerCase();
                    String cmd = os.contains("win") ? "explorer" : os.contains("mac") ? "open" : "xdg-open";
                    new ProcessBuilder(cmd, dir.toString()).start();
                }
                sendJson(exchange, Map.of("success", true));
            } catch (Exception e) {
                // Fallback: try xdg-open directly
                try {
                    new ProcessBuilder("xdg-open", dir.toString()).start();
                    sendJson(exchange, Map.of("success", true));
                } catch (Exception e2) {
                    sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
                }
            }
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Renames a non-server instance, changes its loader, or both. A new name must differ from the
     * old one, avoid backslash, slash, colon, asterisk, question mark, double quote, angle
     * brackets and pipe, be at most 32 characters, and not be taken. The folder moves within the
     * same parent, and the instance is looked up again by its new name.
     */
    private void handlePackSettings(HttpExchange exchange) {
        try {
            Map<String, String> body = parseJson(exchange.getRequestBody());
            String name = body.get("name");
            String newName = body.get("newName");
            String loader = body.get("loader");
            String loaderVersion = body.get("loaderVersion");

            if (name == null) { sendJson(exchange, Map.of("success", false, "error", "Missing name")); return; }
            Instance inst = InstanceManager.getInstance(name);
            if (inst == null) { sendJson(exchange, Map.of("success", false, "error", "Pack not found")); return; }
            if (inst.isServerPack()) { sendJson(exchange, Map.of("success", false, "error", "Cannot edit server pack")); return; }

            boolean renamed = false;
            if (newName != null && !newName.isBlank() && !newName.equals(name)) {
                if (newName.matches(".*[\\\\/:*?\"<>|].*") || newName.length() > 32) {
                    sendJson(exchange, Map.of("success", false, "error", "Invalid name")); return;
                }
                if (InstanceManager.getInstance(newName) != null) {
                    sendJson(exchange, Map.of("success", false, "error", "Name already exists")); return;
                }
                Path src = inst.getPath();
                Path dst = src.getParent().resolve(newName);
                Files.move(src, dst);
                inst = InstanceManager.getInstance(newName);
                renamed = true;
            }
            // After a rename newName is not null, so this looks up the new name again.
            Instance target = renamed ? InstanceManager.getInstance(newName != null ? newName : name) : inst;

            // A blank loader leaves loader type and version unchanged; loaderVersion is applied
            // only together with a loader.
            if (loader != null && !loader.isBlank()) {
                target.setLoaderType(loader);
                if (loaderVersion != null) target.setLoaderVersion(loaderVersion);
            }
            sendJson(exchange, Map.of("success", true, "renamed", renamed));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Takes the name from the body or the query, as in handlePackOpenFolder. The reply always has
     * an error field, empty on success, because Map.of rejects null values.
     */
    private void handlePackDelete(HttpExchange exchange) {
        try {
            Map<String, String> body = parseJson(exchange.getRequestBody());
            String name = body.get("name");
            if (name == null) { Map<String, String> q = parseQuery(exchange.getRequestURI().getQuery()); name = q.get("name"); }
            if (name == null || name.isBlank()) { sendJson(exchange, Map.of("success", false, "error", "Missing name")); return; }
            boolean ok = InstanceManager.deleteInstance(name);
            sendJson(exchange, Map.of("success", ok, "error", ok ? "" : "Delete failed"));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Reports a display name for the system file manager. Windows and macOS get fixed names; other
     * systems get one picked from XDG_CURRENT_DESKTOP, or DESKTOP_SESSION when that is unset.
     */
    private void handleFileManager(HttpExchange exchange) {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            String fm;
            if (os.contains("win")) fm = "Explorer";
            else if (os.contains("mac")) fm = "Finder";
            else {
                // Linux: detect DE
                String desktop = System.getenv("XDG_CURRENT_DESKTOP");
                if (desktop == null) desktop = System.getenv("DESKTOP_SESSION");
                if (desktop != null) {
                    String d = desktop.toLowerCase();
                    if (d.contains("gnome")) fm = "Nautilus";
                    else if (d.contains("kde")) fm = "Dolphin";
                    else if (d.contains("xfce")) fm = "Thunar";
                    else fm = "File Manager (" + desktop + ")";
                } else fm = "File Manager";
            }
            sendJson(exchange, Map.of("success", true, "data", Map.of("name", fm, "os", os)));
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Proxies admin calls: /api/admin/x goes to /admin/x on LAUNCHER_SERVER with the same method
     * and body. DELETE becomes POST to the path plus /delete, so DELETE /api/admin/users/7 becomes
     * POST /admin/users/7/delete. A POST with a body to the mod whitelist becomes a multipart
     * upload instead.
     */
    private void handleAdmin(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] reqBodyBytes = exchange.getRequestBody().readAllBytes();
            // An empty body becomes null, so remoteApiCall sends none.
            String body = reqBodyBytes.length > 0 ? new String(reqBodyBytes, StandardCharsets.UTF_8) : null;

            if (!api.isLoggedIn()) {
                sendJson(exchange, Map.of("success", false, "error", "Not authenticated"));
                return;
            }

            String remotePath = path.replace("/api/admin", "/admin");

            if ("POST".equals(method) && remotePath.equals("/admin/whitelist/mods") && body != null) {
                handleAdminModUpload(exchange, body);
                return;
            }

            String apiMethod = method;
            if ("DELETE".equals(method)) {
                apiMethod = "POST";
                remotePath = remotePath + "/delete";
            }

            String response = remoteApiCall(apiMethod, remotePath, body);
            sendRawJson(exchange, response);
        } catch (Exception e) {
            sendJson(exchange, Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * Expects JSON holding filename and base64 data, decodes it, and POSTs it with the bearer
     * token as a single multipart file field to the whitelist on LAUNCHER_SERVER. Remote status
     * 400 or above is wrapped into an error reply, and anything else is relayed raw. Invalid
     * base64 throws back to handleAdmin, which replies with the error.
     */
    private void handleAdminModUpload(HttpExchange exchange, String jsonBody) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, String> data = gson.fromJson(jsonBody, Map.class);
        String filename = data.get("filename");
        String base64Data = data.get("data");

        if (filename == null || base64Data == null) {
            sendJson(exchange, Map.of("success", false, "error", "Missing filename or data"));
            return;
        }

        byte[] fileBytes = java.util.Base64.getDecoder().decode(base64Data);
        // The boundary comes from the current time in milliseconds. The file bytes go between the
        // part header and the closing footer, and every header line ends in CRLF.
        String boundary = "Boundary-" + System.currentTimeMillis();

        URL url = new URL(LAUNCHER_SERVER + "/admin/whitelist/mods");
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String token = AuthManager.getAccessToken();
        if (token != null && !token.isEmpty() && !token.equals("0")) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);

        String header = "--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n" +
            "Content-Type: application/java-archive\r\n\r\n";
        String footer = "\r\n--" + boundary + "--\r\n";

        try (OutputStream os = conn.getOutputStream()) {
            os.write(header.getBytes(StandardCharsets.UTF_8));
            os.write(fileBytes);
            os.write(footer.getBytes(StandardCharsets.UTF_8));
        }

        int code = conn.getResponseCode();
        String respBody;
        try (InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            respBody = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }

        if (code >= 400) {
            sendJson(exchange, Map.of("success", false, "error", "Upload failed: HTTP " + code + " - " + respBody));
        } else {
            sendRawJson(exchange, respBody);
        }
    }

    /**
     * Resolves name under base and refuses any result that leaves base or equals it. ../x, an
     * absolute path and . throw IOException, while sub/x.jar is accepted.
     */
    private static Path resolveInside(Path base, String name) throws IOException {
        Path baseDir = base.toAbsolutePath().normalize();
        Path resolved = baseDir.resolve(name).normalize();
        if (!resolved.startsWith(baseDir) || resolved.equals(baseDir)) {
            throw new IOException("Invalid file name: " + name);
        }
        return resolved;
    }

    /**
     * Main logger for this class. It stamps the line with HH:mm:ss, buffers and streams the
     * stamped form, and passes the unstamped text to LauncherLogger with a [JFX] prefix.
     * Subscribers run on the logging thread, and their failures are ignored.
     */
    private static void log(String msg) {
        String timestamp = java.time.LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        String entry = "[" + timestamp + "] " + msg;
        synchronized (launcherLogBuffer) {
            launcherLogBuffer.append(entry).append("\n");
        }
        LauncherLogger.info("[JFX] " + msg);
        for (LogConsumer consumer : logConsumers) {
            try { consumer.onLog(entry); } catch (Exception ignored) {}
        }
    }
}
