/*
 * Updates and starts a desktop launcher. It finds the install root, archives the previous log and
 * picks CLI or JFX mode. It then compares the launcher jar's manifest version with the server's
 * and downloads every changed file, checked against a SHA-256 hash. The launcher's main class then
 * runs in this JVM in CLI mode, or in a child JVM with JavaFX modules in JFX mode. All state is
 * static: main sets baseDir, binDir, logDir and javafxPath before anything else, and every UI call
 * goes through helpers that do nothing while ui is null. Executables that cannot be replaced in
 * place are staged, and a shutdown hook hands them to a Windows script. A failed child run opens a
 * crash report window that can POST the collected details.
 */
package me.solvirel.zernmc.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.CodeSource;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Holds no instance state; every member is static and depends on main having assigned the
 * directory fields first, so no other method can be called before main reaches its log rotation
 * step.
 */
public class Bootstrap {
    /**
     * File name of the launcher jar inside bin; resolveBaseDir also uses its presence as the
     * marker that identifies the install root.
     */
    private static final String JAR_NAME = "zernmclauncher.jar";
    /**
     * Overridable with -Dlauncher.server; launchInNewProcess forwards the resolved value to the
     * child JVM so both processes talk to the same server.
     */
    private static final String BASE_URL = System.getProperty("launcher.server", "https://api.launcher.example");
    /**
     * Filled by loadMirrors without duplicates; stays empty when the mirror list cannot be
     * fetched, leaving downloads to the primary server alone.
     */
    private static List<String> MIRRORS = new ArrayList<>();
    /**
     * Relative paths of self-executables whose downloaded .update file could not be moved into
     * place; main exits instead of launching when this is non-empty, and the shutdown hook reads
     * it.
     */
    private static final List<String> stagedSelfUpdates = new ArrayList<>();
    private static volatile boolean jfxChildExiting = false;

    /**
     * Assigned once at the start of main; every path used later (jar, logs, downloads,
     * diagnostics) is resolved against these.
     */
    private static Path baseDir;
    private static Path binDir;
    private static Path logDir;
    private static Path javafxPath;
    /**
     * Fixed once in main; isJfxMode is always the negation of isCliMode.
     */
    private static boolean isCliMode;
    private static boolean isJfxMode;

    private static Path getLauncherJar() { return binDir.resolve(JAR_NAME); }

    /**
     * Takes the location of this class's code source, using its directory when it is a jar file.
     * It then tests that directory and its parent for bin/zernmclauncher.jar. Example: running
     * from root/bin/boot.jar gives exeDir root/bin; root/bin/bin/... does not exist, but
     * root/bin/zernmclauncher.jar does, so root is returned. Any failure to read the location
     * (e.g. a non-file URL) is ignored, and the current working directory is the fallback.
     */
    private static Path resolveBaseDir() {
        Path exeDir = null;
        try {
            CodeSource cs = Bootstrap.class.getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null) {
                Path loc = Paths.get(cs.getLocation().toURI()).toAbsolutePath();
                // When the code source is a classes directory rather than a jar, the directory
                // itself is used as is.
                if (!Files.isDirectory(loc)) loc = loc.getParent();
                exeDir = loc;
            }
        } catch (Exception ignored) {}

        if (exeDir != null) {
            Path parent = exeDir.getParent();
            Path[] candidates = { exeDir, parent };
            for (Path c : candidates) {
                if (c != null && Files.exists(c.resolve("bin").resolve(JAR_NAME))) {
                    return c;
                }
            }
        }
        // Working-directory fallback; main then creates bin and logs under it, so a first run with
        // no jar installed downloads into this directory.
        return Paths.get("").toAbsolutePath();
    }

    public static void main(String[] args) throws Exception {
        baseDir = resolveBaseDir();
        binDir = baseDir.resolve("bin");
        // Directories must exist before rotateLogs and log, which write into logDir without
        // creating it.
        Files.createDirectories(binDir);
        logDir = baseDir.resolve("logs");
        Files.createDirectories(logDir);
        javafxPath = baseDir.resolve("lib").resolve("javafx");

        // Runs before the first log call so the previous run's latest.log is archived instead of
        // being appended to.
        rotateLogs();
        log("=== ZernMC Launcher ===");

        List<String> argList = new ArrayList<>(Arrays.asList(args));
        // CLI is chosen when --cli is passed, or when a console is attached and --jfx is absent. A
        // terminal run with no flags gives CLI, a terminal run with --jfx gives JFX, and a run
        // with no console gives JFX. --cli is then appended so the in-process launcher sees the
        // same mode.
        isCliMode = argList.contains("--cli") || (System.console() != null && !argList.contains("--jfx"));
        isJfxMode = !isCliMode;
        if (isCliMode && !argList.contains("--cli")) argList.add("--cli");
        log("Mode: " + (isCliMode ? "CLI" : "JFX"));

        // The splash window exists only in JFX mode with a display; otherwise ui stays null and
        // every set* helper below becomes a no-op.
        if (!isCliMode && !GraphicsEnvironment.isHeadless()) {
            ui = new BootstrapUI();
            SwingUtilities.invokeLater(() -> ui.show());
        }

        // A missing or unversioned jar reads as 0.0.0, which isNewer treats as older than any
        // numeric server version, so a fresh install downloads everything.
        String currentVersion = readCurrentVersion();
        String serverVersion = getServerVersion();
        log("Local version: " + currentVersion);
        log("Server version: " + serverVersion);
        setVersionInfo(currentVersion, serverVersion);

        // "unknown" is the sentinel getServerVersion returns on any failure. Diagnostics may
        // restore connectivity, so the version is fetched again after they run. If it is still
        // unknown, --offline is added once so the launcher itself skips server access.
        if ("unknown".equals(serverVersion)) {
            boolean ranDiagnostics = runDiagnosticsIfPossible();
            if (ranDiagnostics) {
                serverVersion = getServerVersion();
                log("Server version after diagnostics: " + serverVersion);
                setVersionInfo(currentVersion, serverVersion);
            }
            if ("unknown".equals(serverVersion) && !argList.contains("--offline")) {
                log("Server still unreachable. Launcher will start in offline mode.");
                argList.add("--offline");
            }
        }

        // Mirrors are loaded only after the version check; the logged count adds one for the
        // primary server.
        loadMirrors();
        log("Primary server: " + BASE_URL);
        log("Mirrors available: " + (MIRRORS.size() + 1));

        // With an "unknown" server version isNewer returns false, because the number parse fails.
        // hasMissingFiles then asks for meta of that version and repairs only if the server still
        // returns a file list.
        if (isNewer(serverVersion, currentVersion)) {
            log("Update available!");
            downloadUpdate(serverVersion);
        } else {
            log("Version is up to date");
            if (hasMissingFiles(serverVersion)) {
                log("Repairing missing files...");
                downloadUpdate(serverVersion);
            }
        }

        // Registered after downloads so that stagedSelfUpdates is complete. The hook runs on every
        // exit path, including the System.exit calls here, in launchInNewProcess and in the crash
        // dialog.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log("Shutdown signal received...");
            applyStagedSelfUpdates();
        }));

        // Fills the bar and pauses briefly so the final state is visible before the splash window
        // is disposed.
        if (ui != null) {
            setTitle("Launching...");
            setProgress(100, 100);
            log("Starting launcher...");
            try { Thread.sleep(400); } catch (InterruptedException ignored) {}
            ui.close();
        }

        // A staged self-update means an outdated executable is still in place, so the launcher is
        // not started; exiting triggers the shutdown hook that writes the replacement script.
        if (!stagedSelfUpdates.isEmpty()) {
            notifyRestartRequired();
            System.exit(0);
            return;
        }

        // argList may now carry an added --cli or --offline that the user did not type.
        launchMain(argList.toArray(new String[0]));
    }

    /**
     * CLI runs in this JVM so it shares the console; JFX needs a separate JVM started with the
     * JavaFX module path.
     */
    private static void launchMain(String[] args) throws Exception {
        log("Loading launcher: " + getLauncherJar());
        if (isCliMode) {
            launchInProcess(args);
        } else {
            launchInNewProcess(args);
        }
    }

    /**
     * Returns true only when the diagnostics tool was started and finished, whatever its exit
     * code. It returns false when bin/zernmcdiag.jar is missing, when the user declines, or when
     * starting it throws. The missing-jar message goes through showMessageUi in either mode; any
     * dialog failure is only logged.
     */
    private static boolean runDiagnosticsIfPossible() {
        Path diagJar = binDir.resolve("zernmcdiag.jar");
        if (!Files.exists(diagJar)) {
            log("Diagnostics tool not found: bin/zernmcdiag.jar is missing.");
            log("Please download the latest launcher manually from the ZernMC website.");
            showMessageUi("ZernMC — нет связи с сервером",
                "Не удалось связаться с серверами Zern.\n\n" +
                "Файл диагностики (bin/zernmcdiag.jar) отсутствует.\n" +
                "Скачайте свежий лаунчер вручную с официального сайта ZernMC."
            );
            return false;
        }

        // CLI mode reads the answer from stdin; JFX mode blocks on a Swing yes/no dialog.
        boolean confirmed;
        if (isCliMode) {
            confirmed = askCliConfirm();
        } else {
            confirmed = confirmUi(
                "ZernMC — нет связи с сервером",
                "Не удалось связаться с серверами Zern.\nПровести диагностику сети?"
            );
        }
        if (!confirmed) {
            log("Diagnostics declined by user.");
            return false;
        }

        try {
            launchDiag(diagJar);
            return true;
        } catch (Exception e) {
            log("Failed to launch diagnostics: " + e.getMessage());
            return false;
        }
    }

    /**
     * Picks Java the same way as launchInNewProcess, preferring javaw.exe on Windows so no extra
     * console window opens. It then blocks until the tool exits. Inheriting stdin lets the tool
     * prompt the user in CLI mode, and --cli tells it which mode to use.
     */
    private static void launchDiag(Path diagJar) throws Exception {
        String os = System.getProperty("os.name").toLowerCase();
        Path javaBin = findJava(false);
        if (os.contains("windows")) {
            Path javawPath = javaBin.resolveSibling("javaw.exe");
            if (Files.exists(javawPath)) javaBin = javawPath;
        }

        List<String> cmd = new ArrayList<>();
        cmd.add(javaBin.toAbsolutePath().toString());
        cmd.add("-Dfile.encoding=UTF-8");
        cmd.add("-jar");
        cmd.add(diagJar.toAbsolutePath().toString());
        if (isCliMode) cmd.add("--cli");

        log("Starting diagnostics: " + String.join(" ", cmd));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(baseDir.toFile());
        pb.redirectErrorStream(false);
        pb.redirectInput(ProcessBuilder.Redirect.INHERIT);
        Process p = pb.start();
        // Both pipes are drained before waitFor; a child that fills an undrained pipe buffer would
        // block and waitFor would never return.
        drainOutput(p.getInputStream(), "diag");
        drainOutput(p.getErrorStream(), "diag-err");
        int exit = p.waitFor();
        log("Diagnostics finished, exit code: " + exit);
    }

    /**
     * Returns at once. A daemon thread logs each line with the tag as prefix until end of stream,
     * and being a daemon it cannot keep the JVM alive. Read errors simply end the thread.
     */
    private static void drainOutput(InputStream stream, String tag) {
        Thread t = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log("[" + tag + "] " + line);
                }
            } catch (IOException ignored) {}
        }, "diag-drain-" + tag);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Only "y" or "yes" in any case confirm; an empty line, end of input or any other text counts
     * as no. The reader is not closed because closing it would also close System.in.
     */
    private static boolean askCliConfirm() {
        System.out.println("Server unreachable. Run network diagnostics? [y/N]");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line = reader.readLine();
            return line != null && (line.equalsIgnoreCase("y") || line.equalsIgnoreCase("yes"));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * invokeAndWait blocks the calling thread until the dialog is answered. The one-element array
     * lets the lambda hand back its result. If invokeAndWait throws, the slot stays false and the
     * answer counts as no.
     */
    private static boolean confirmUi(String title, String message) {
        boolean[] result = new boolean[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                int choice = JOptionPane.showConfirmDialog(
                    null, message, title,
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE
                );
                result[0] = (choice == JOptionPane.YES_OPTION);
            });
        } catch (Exception e) {
            log("UI confirm error: " + e.getMessage());
        }
        return result[0];
    }

    /**
     * Blocks the caller until the dialog is dismissed; dialog failures are logged and the caller
     * continues.
     */
    private static void showMessageUi(String title, String message) {
        try {
            SwingUtilities.invokeAndWait(() ->
                JOptionPane.showMessageDialog(
                    null, message, title,
                    JOptionPane.INFORMATION_MESSAGE
                )
            );
        } catch (Exception e) {
            log("UI message error: " + e.getMessage());
        }
    }

    /**
     * Loads the launcher jar in a child loader whose parent is this class's loader, so standard
     * parent-first delegation resolves shared classes such as Gson from the bootstrap. The context
     * loader is set so code that looks up classes through it finds the launcher's classes. The
     * loader is closed once the launcher's main returns or throws.
     */
    private static void launchInProcess(String[] args) throws Exception {
        ClassLoader parent = Bootstrap.class.getClassLoader();
        URL[] urls = new URL[] { getLauncherJar().toUri().toURL() };
        URLClassLoader cl = new URLClassLoader(urls, parent);
        Thread.currentThread().setContextClassLoader(cl);
        try {
            Class<?> mainClass = cl.loadClass("me.solvirel.zernmc.launcher.Main");
            Method mainMethod = mainClass.getMethod("main", String[].class);
            // The cast to Object makes the array the single argument of main; without it the
            // varargs call would spread the strings as separate arguments.
            mainMethod.invoke(null, (Object) args);
        } finally {
            cl.close();
        }
    }

    /**
     * Builds the child JVM command from the java binary, UTF-8 properties, the forwarded server
     * URL and the JavaFX module options when lib/javafx exists. The jar then gets --jfx followed
     * by the caller's arguments. Arguments already in the command, --jfx and --cli are dropped.
     * Example: args [--offline, --cli] add only --offline. The child runs in baseDir, and this
     * method decides how the bootstrap itself exits.
     */
    private static void launchInNewProcess(String[] args) throws Exception {
        String os = System.getProperty("os.name").toLowerCase();
        Path javaBin = findJava(false);
        if (os.contains("windows")) {
            Path javawPath = javaBin.resolveSibling("javaw.exe");
            if (Files.exists(javawPath)) javaBin = javawPath;
        }

        List<String> cmd = new ArrayList<>();
        cmd.add(javaBin.toAbsolutePath().toString());
        cmd.add("-Dfile.encoding=UTF-8");
        cmd.add("-Dsun.stdout.encoding=UTF-8");
        cmd.add("-Dsun.stderr.encoding=UTF-8");
        cmd.add("-Dlauncher.server=" + BASE_URL);
        if (Files.exists(javafxPath)) {
            cmd.add("--module-path");
            cmd.add(javafxPath.toAbsolutePath().toString());
            cmd.add("--add-modules");
            cmd.add("javafx.controls,javafx.web");
        }
        cmd.add("-jar");
        cmd.add(getLauncherJar().toAbsolutePath().toString());
        cmd.add("--jfx");
        for (String arg : args) {
            if (!"--jfx".equals(arg) && !"--cli".equals(arg) && !cmd.contains(arg)) {
                cmd.add(arg);
            }
        }

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(baseDir.toFile());
        pb.redirectErrorStream(false);

        log("Starting process: " + String.join(" ", cmd));
        Process p = pb.start();
        // stdout is only logged, while stderr is read by its own thread so its text can also be
        // kept for the crash report.
        drainOutput(p.getInputStream(), "JFX-out");

        final StringBuilder errorOutput = new StringBuilder();
        Thread errorReader = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    errorOutput.append(line).append("\n");
                    log("[JFX] " + line);
                }
            } catch (Exception ignored) {}
        });
        errorReader.setDaemon(true);
        errorReader.start();

        // After the child exits, the stderr reader gets up to two seconds to finish, so trailing
        // lines reach errorOutput.
        int code = p.waitFor();
        errorReader.join(2000);
        log("JFX process exited with code: " + code);
        // Exit code 240 is passed straight through. Any other non-zero code with a display opens
        // the crash dialog on the EDT and leaves this JVM running until the dialog exits it. A
        // zero code, or any code while headless, ends the bootstrap with the child's code.
        if (code == 240) {
            System.exit(240);
        } else if (code != 0 && !GraphicsEnvironment.isHeadless()) {
            String stderr = errorOutput.toString();
            SwingUtilities.invokeLater(() -> showCrashDialog(code, stderr));
        } else {
            System.exit(code);
        }
    }

    /**
     * Looks in three places, in order: the bundled jre21/bin under baseDir, the bin directory of
     * the running JVM's java.home, and then the first path printed by where (Windows) or which. A
     * RuntimeException is thrown when none of them exists, which aborts the launch or diagnostics
     * that needed it.
     */
    private static Path findJava(boolean preferConsole) {
        String os = System.getProperty("os.name").toLowerCase();
        String javaExe = os.contains("windows") ? "java.exe" : "java";
        Path javaBin = baseDir.resolve("jre21").resolve("bin").resolve(javaExe);
        if (!Files.exists(javaBin)) javaBin = Paths.get(System.getProperty("java.home"), "bin", javaExe);
        if (!Files.exists(javaBin)) {
            try {
                // Only the first line is used, since where can list several matches.
                Process p = new ProcessBuilder(os.contains("windows") ? "where" : "which", javaExe).redirectErrorStream(true).start();
                if (p.waitFor() == 0) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                        String path = br.readLine();
                        if (path != null) javaBin = Paths.get(path.trim());
                    }
                }
            } catch (Exception ignored) {}
        }
        if (!Files.exists(javaBin)) throw new RuntimeException("Java not found");
        return javaBin;
    }

    /**
     * A non-empty latest.log is gzipped to a timestamped name. A numeric suffix is added on
     * collision, so two rotations in the same second give ts.log.gz and then ts-2.log.gz.
     * latest.log is deleted only when gzip succeeded; otherwise it stays and new entries append to
     * it. Errors go to stdout because log would write into the file being rotated. launcher.log is
     * deleted on every start.
     */
    private static void rotateLogs() {
        try {
            Path latest = logDir.resolve("latest.log");
            if (Files.exists(latest) && Files.size(latest) > 0) {
                String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
                int n = 1;
                Path archive;
                do {
                    // The first candidate carries no suffix; n is advanced before the existence
                    // check, so the second candidate gets -2.
                    archive = logDir.resolve(ts + (n == 1 ? "" : "-" + n) + ".log.gz");
                    n++;
                } while (Files.exists(archive));
                if (gzip(archive, latest)) Files.deleteIfExists(latest);
            }
        } catch (Exception e) {
            System.out.println("[Bootstrap] rotate error: " + e.getMessage());
        }
        try { Files.deleteIfExists(logDir.resolve("launcher.log")); } catch (Exception ignored) {}
    }

    /**
     * Copies in 64 KiB blocks. Resources close in reverse order, so the gzip stream finishes its
     * trailer before the file stream closes. Any error returns false and can leave a partial
     * archive behind.
     */
    private static boolean gzip(Path archive, Path source) {
        try (InputStream in = Files.newInputStream(source);
             OutputStream out = Files.newOutputStream(archive);
             GZIPOutputStream gz = new GZIPOutputStream(out)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) gz.write(buf, 0, n);
        } catch (Exception e) {
            System.out.println("[Bootstrap] gzip error: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Prefixes a time of day, prints to stdout and appends to latest.log, creating it when absent;
     * file errors are swallowed so logging never throws. It is also called from the drain and
     * reader threads, and it mirrors each message into the splash status when ui exists.
     */
    private static void log(String msg) {
        String entry = "[" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] " + msg;
        System.out.println(entry);
        try {
            Files.writeString(logDir.resolve("latest.log"), entry + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
        if (ui != null) ui.setStatus(msg);
    }

    /**
     * These wrappers let download and startup code report progress without checking the mode; each
     * is a no-op in CLI or headless runs.
     */
    private static void setProgress(int current, int total) { if (ui != null) ui.setProgress(current, total); }
    private static void setSpeedText(String text) { if (ui != null) ui.setSpeedText(text); }
    private static void setVersionInfo(String localVer, String serverVer) { if (ui != null) ui.setVersionInfo(localVer, serverVer); }
    private static void setTitle(String text) { if (ui != null) ui.setTitleText(text); }

    /**
     * Non-null only in JFX mode with a display, and only from main's UI step onward.
     */
    private static BootstrapUI ui;

    /**
     * Borderless splash window with title, version, status, progress and speed lines. Every setter
     * posts its change through invokeLater, so main and worker threads never touch Swing
     * components directly.
     */
    private static class BootstrapUI {
        private final JFrame frame;
        private final JLabel statusLabel;
        private final JProgressBar progressBar;
        private final JLabel titleLabel;
        private final JLabel versionLabel;
        private final JLabel speedLabel;

        private final Color bgColor = new Color(12, 12, 18);
        private final Color surfaceColor = new Color(22, 22, 31);
        private final Color accentColor = new Color(233, 69, 96);
        private final Color textColor = new Color(238, 238, 240);
        private final Color mutedColor = new Color(136, 136, 154);

        BootstrapUI() {
            try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); } catch (Exception ignored) {}

            frame = new JFrame("ZernMC Launcher");
            // Closing the window, or pressing the custom close button, ends the whole JVM with
            // code 0, even in the middle of an update.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(480, 280);
            frame.setLocationRelativeTo(null);
            frame.setResizable(false);
            frame.setBackground(bgColor);
            // Without system decorations, the custom close button and the drag adapter below
            // supply closing and moving.
            frame.setUndecorated(true);

            JPanel root = new JPanel(new BorderLayout());
            root.setBackground(bgColor);
            root.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(42, 42, 58), 1),
                BorderFactory.createEmptyBorder(20, 24, 20, 24)
            ));

            // Title bar
            JPanel titleBar = new JPanel(new BorderLayout());
            titleBar.setOpaque(false);
            JLabel brandLabel = new JLabel("ZernMC Launcher");
            brandLabel.setFont(new Font("Segoe UI", Font.BOLD, 18));
            brandLabel.setForeground(textColor);
            JPanel titleControls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            titleControls.setOpaque(false);
            JButton closeBtn = createTitleButton("\u2715");
            closeBtn.addActionListener(e -> System.exit(0));
            titleControls.add(closeBtn);
            titleBar.add(brandLabel, BorderLayout.WEST);
            titleBar.add(titleControls, BorderLayout.EAST);
            root.add(titleBar, BorderLayout.NORTH);

            // Center content
            JPanel center = new JPanel();
            center.setOpaque(false);
            center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));

            center.add(Box.createVerticalStrut(16));

            titleLabel = new JLabel("Initializing...");
            titleLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            titleLabel.setForeground(mutedColor);
            titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            center.add(titleLabel);

            center.add(Box.createVerticalStrut(8));

            versionLabel = new JLabel(" ");
            versionLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            versionLabel.setForeground(mutedColor);
            versionLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            center.add(versionLabel);

            center.add(Box.createVerticalStrut(16));

            statusLabel = new JLabel("Starting...");
            statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            statusLabel.setForeground(textColor);
            statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            center.add(statusLabel);

            center.add(Box.createVerticalStrut(12));

            progressBar = new JProgressBar(0, 100);
            progressBar.setPreferredSize(new Dimension(400, 6));
            progressBar.setMaximumSize(new Dimension(400, 6));
            progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
            progressBar.setBackground(new Color(42, 42, 58));
            progressBar.setForeground(accentColor);
            progressBar.setBorderPainted(false);
            progressBar.setValue(0);
            // A custom progress bar UI so the bar keeps the accent colour under the cross-platform
            // look and feel.
            progressBar.setUI(new javax.swing.plaf.basic.BasicProgressBarUI() {
                @Override protected Color getSelectionBackground() { return accentColor; }
                @Override protected Color getSelectionForeground() { return accentColor; }
            });
            center.add(progressBar);

            center.add(Box.createVerticalStrut(6));

            speedLabel = new JLabel(" ");
            speedLabel.setFont(new Font("Segoe UI", Font.PLAIN, 11));
            speedLabel.setForeground(mutedColor);
            speedLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            center.add(speedLabel);

            root.add(center, BorderLayout.CENTER);

            // Drag support
            MouseAdapter dragAdapter = new MouseAdapter() {
                // Stores where inside the panel the press happened, and on drag places the window
                // so that point stays under the pointer. Example: a press at (30,10) and a pointer
                // at screen (500,300) put the window at (470,290).
                private int x, y;
                @Override public void mousePressed(MouseEvent e) { x = e.getX(); y = e.getY(); }
                @Override public void mouseDragged(MouseEvent e) {
                    frame.setLocation(e.getXOnScreen() - x, e.getYOnScreen() - y);
                }
            };
            root.addMouseListener(dragAdapter);
            root.addMouseMotionListener(dragAdapter);

            frame.setContentPane(root);
        }

        /**
         * Flat text button with no border or fill that switches to the accent colour on hover and
         * back on exit.
         */
        private JButton createTitleButton(String text) {
            JButton btn = new JButton(text);
            btn.setFont(new Font("Segoe UI", Font.PLAIN, 14));
            btn.setForeground(mutedColor);
            btn.setBackground(bgColor);
            btn.setBorderPainted(false);
            btn.setFocusPainted(false);
            btn.setContentAreaFilled(false);
            btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            btn.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { btn.setForeground(accentColor); }
                public void mouseExited(MouseEvent e) { btn.setForeground(mutedColor); }
            });
            return btn;
        }

        void show() { frame.setVisible(true); frame.toFront(); }
        void close() { frame.dispose(); }
        void setStatus(String text) { SwingUtilities.invokeLater(() -> statusLabel.setText(text)); }
        /**
         * Converts to a percentage with long arithmetic so large byte counts do not overflow.
         * Example: 3,000,000 of 6,000,000 gives 50, and the result is capped at 100. A total of
         * zero or less switches the bar to indeterminate, and nothing here switches it back.
         */
        void setProgress(int current, int total) {
            SwingUtilities.invokeLater(() -> {
                if (total > 0) {
                    int pct = (int) (current * 100L / total);
                    progressBar.setValue(Math.min(pct, 100));
                } else {
                    progressBar.setIndeterminate(true);
                }
            });
        }
        void setSpeedText(String text) { SwingUtilities.invokeLater(() -> speedLabel.setText(text)); }
        void setVersionInfo(String local, String server) {
            // Shows the local and the server version side by side, each prefixed with v.
            SwingUtilities.invokeLater(() -> versionLabel.setText("v" + local + " \u2192 v" + server));
        }
        void setTitleText(String text) { SwingUtilities.invokeLater(() -> titleLabel.setText(text)); }
    }

    /**
     * Reads Implementation-Version from the jar's manifest. 0.0.0 is returned when the jar is
     * missing, unreadable or has no manifest, or when the attribute is absent or blank.
     */
    private static String readCurrentVersion() {
        Path jar = getLauncherJar();
        if (Files.exists(jar)) {
            try (JarFile jarFile = new JarFile(jar.toFile())) {
                java.util.jar.Manifest manifest = jarFile.getManifest();
                if (manifest != null) {
                    String v = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                    if (v != null && !v.isBlank()) return v;
                }
                return "0.0.0";
            } catch (Exception e) {
                log("Error reading manifest: " + e.getMessage());
                return "0.0.0";
            }
        }
        return "0.0.0";
    }

    /**
     * GET with 5-second timeouts. The version is taken by string search rather than JSON parsing:
     * {"version":"1.4.2"} yields 1.4.2. Only the compact form, with no space after the colon,
     * matches. A non-200 status, a missing key or any exception gives "unknown".
     */
    private static String getServerVersion() {
        try {
            URL url = new URL(BASE_URL + "/launcher/version");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if (conn.getResponseCode() == 200) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    String response = sb.toString();
                    // Eleven is the length of the key token with its quotes and colon. A missing
                    // key gives -1 + 11 = 10, which the next check rejects.
                    int versionStart = response.indexOf("\"version\":\"") + 11;
                    if (versionStart > 10) {
                        int versionEnd = response.indexOf("\"", versionStart);
                        if (versionEnd > versionStart) return response.substring(versionStart, versionEnd);
                    }
                }
            }
        } catch (Exception e) {
            log("Error fetching version: " + e.getMessage());
        }
        return "unknown";
    }

    /**
     * Compares dot-separated parts as integers, left to right. Examples: 1.10 against 1.9 is
     * newer, and 1.2.1 against 1.2 is newer because the shared prefix is equal and the server has
     * more parts. Any non-numeric part, such as in "unknown" or 1.2-beta, makes the result false.
     */
    private static boolean isNewer(String server, String current) {
        try {
            String[] sa = server.split("\\.");
            String[] ca = current.split("\\.");
            for (int i = 0; i < Math.min(sa.length, ca.length); i++) {
                int sv = Integer.parseInt(sa[i]), cv = Integer.parseInt(ca[i]);
                if (sv > cv) return true;
                if (sv < cv) return false;
            }
            return sa.length > ca.length;
        } catch (Exception e) { return false; }
    }

    /**
     * Fetches the server file list and returns unchanged when it is empty. It hashes every local
     * file, then downloads each server file whose hash differs or that is absent. Self-executables
     * go to a .update file that is moved into place, or staged when the move fails. Each file's
     * failure is counted and the loop continues. The JavaFX cleanup and the final "Updated" log
     * run even when some files failed.
     */
    private static void downloadUpdate(String newVersion) throws Exception {
        log("Checking for updates...");
        Map<String, FileMeta> serverFiles = fetchServerMeta(newVersion);
        if (serverFiles.isEmpty()) {
            log("Failed to get server meta");
            return;
        }

        Map<String, String> localFiles = scanLocalFiles();
        log("Local files: " + localFiles.size());
        log("Server files: " + serverFiles.size());

        int downloaded = 0;
        int skipped = 0;
        int failed = 0;
        int staged = 0;

        for (Map.Entry<String, FileMeta> entry : serverFiles.entrySet()) {
            String filePath = entry.getKey();
            FileMeta serverMeta = entry.getValue();
            String localHash = localFiles.get(filePath);
            // Server hashes may carry a sha256: prefix, which is removed so they compare with the
            // bare hex from calculateFileHash. Local keys use forward slashes, so server paths
            // match only in that form.
            String serverHash = serverMeta.hash.replace("sha256:", "");
            if (localHash != null && localHash.equals(serverHash)) {
                skipped++;
                continue;
            }

            if (localHash != null)
                log("Updating: " + filePath);
            else
                log("Downloading: " + filePath);
            try {
                // A failed move leaves the .update file beside the target; the path is then staged
                // for the shutdown-hook script and still counted as downloaded.
                if (isSelfExe(filePath)) {
                    downloadFile(newVersion, filePath, serverMeta.size, serverHash, filePath + ".update");
                    Path updatePath = resolveInBase(filePath + ".update");
                    Path targetPath = resolveInBase(filePath);
                    try {
                        Files.move(updatePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                        log("Self-update applied: " + filePath);
                    } catch (Exception moveError) {
                        stagedSelfUpdates.add(filePath);
                        staged++;
                        log("Self-update staged (applied on exit): " + filePath);
                    }
                    downloaded++;
                } else {
                    downloadFile(newVersion, filePath, serverMeta.size, serverHash);
                    downloaded++;
                }
            } catch (Exception e) {
                log("Warning: Could not update " + filePath + " - " + e.getMessage());
                failed++;
            }
        }
        String summary = "Updated files: " + downloaded + ", skipped: " + skipped + ", failed: " + failed;
        if (staged > 0) summary += ", staged self-update: " + staged;
        log(summary);
        cleanStaleJavaFxJars(serverFiles);
        log("Updated to v" + newVersion);
    }

    /**
     * Collects the lower-cased file names of -win.jar entries under lib/javafx/ in the server
     * list. It then deletes every other -win.jar directly in the local JavaFX directory. Example:
     * the server lists javafx-base-21-win.jar, so a local javafx-base-17-win.jar is removed. Jars
     * without the -win suffix and subdirectories are left alone. A server list with no such
     * entries removes every -win.jar there.
     */
    private static void cleanStaleJavaFxJars(Map<String, FileMeta> serverFiles) {
        if (!Files.isDirectory(javafxPath)) return;

        Set<String> keep = new HashSet<>();
        for (String filePath : serverFiles.keySet()) {
            String normalized = filePath.toLowerCase().replace("\\", "/");
            if (normalized.startsWith("lib/javafx/") && normalized.endsWith("-win.jar")) {
                keep.add(new File(filePath).getName().toLowerCase());
            }
        }

        try (java.util.stream.Stream<Path> stream = Files.list(javafxPath)) {
            stream
                .filter(Files::isRegularFile)
                .filter(p -> {
                    String name = p.getFileName().toString().toLowerCase();
                    return name.endsWith("-win.jar") && !keep.contains(name);
                })
                .forEach(p -> {
                    try {
                        Files.delete(p);
                        log("Removed stale JavaFX jar: " + p.getFileName());
                    } catch (Exception e) {
                        log("Warning: could not remove stale JavaFX jar " + p.getFileName() + " - " + e.getMessage());
                    }
                });
        } catch (Exception e) {
            log("Warning: failed to scan JavaFX dir: " + e.getMessage());
        }
    }

    /**
     * Case-insensitive match on the two executable names, either at the root or as the last
     * segment of any subdirectory path, after turning backslashes into slashes.
     */
    private static boolean isSelfExe(String filePath) {
        String lower = filePath.toLowerCase().replace("\\", "/");
        return lower.equals("zernmc.exe")
            || lower.equals("zernmc-cli.exe")
            || lower.endsWith("/zernmc.exe")
            || lower.endsWith("/zernmc-cli.exe");
    }

    /**
     * Checks only that each listed file exists, not its hash, and returns at the first one
     * missing. A failed meta fetch returns false, so no repair is attempted.
     */
    private static boolean hasMissingFiles(String version) {
        Map<String, FileMeta> serverFiles = fetchServerMeta(version);
        if (serverFiles.isEmpty()) {
            log("Warning: Could not fetch meta for repair check");
            return false;
        }

        for (String filePath : serverFiles.keySet()) {
            if (!Files.exists(baseDir.resolve(filePath))) {
                log("Missing file: " + filePath);
                return true;
            }
        }

        return false;
    }

    /**
     * Runs in the shutdown hook and does nothing outside Windows or when nothing is staged. For
     * each staged path whose .update file still exists, it writes a cmd script next to the install
     * that waits, moves the update over the target and deletes itself. The script starts minimised
     * through start, so it keeps running after this JVM is gone.
     */
    private static void applyStagedSelfUpdates() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("win") || stagedSelfUpdates.isEmpty()) return;

        for (String filePath : stagedSelfUpdates) {
            String targetName = new File(filePath).getName();
            String updateName = filePath + ".update";
            Path updatePath = baseDir.resolve(updateName);
            if (!Files.exists(updatePath)) continue;

            Path bat = baseDir.resolve("apply-update-" + System.currentTimeMillis() + ".cmd");
            try {
                String content = "@echo off\r\n"
                        + "ping -n 4 127.0.0.1 > nul\r\n"
                        + "move /y \"" + updatePath.toAbsolutePath() + "\" \"" + baseDir.resolve(filePath).toAbsolutePath() + "\" > nul\r\n"
                        + "del /q \"%~f0\"\r\n";
                Files.writeString(bat, content, StandardCharsets.UTF_8);
                log("Applying staged self-update after exit: " + targetName);
                // The empty quoted argument is consumed by start as the window title; without it
                // the quoted script path would be taken as the title.
                new ProcessBuilder("cmd.exe", "/c", "start", "", "/min", bat.toAbsolutePath().toString()).start();
            } catch (Exception e) {
                log("Warning: Could not stage self-update for " + targetName + " - " + e.getMessage());
            }
        }
    }

    /**
     * Blocks on an information dialog in JFX mode with a display; in CLI or headless runs the log
     * line is the only notice. main exits right after.
     */
    private static void notifyRestartRequired() {
        String message = "Обновление лаунчера загружено.\nПерезапустите лаунчер для применения изменений в обновлении.";
        log("Self-update staged - restart required to apply changes");
        if (!isCliMode && !GraphicsEnvironment.isHeadless()) {
            try {
                SwingUtilities.invokeAndWait(() ->
                        JOptionPane.showMessageDialog(null, message, "ZernMC Launcher", JOptionPane.INFORMATION_MESSAGE)
                );
            } catch (Exception e) {
                log("Warning: could not show restart dialog: " + e.getMessage());
            }
        }
    }

    /**
     * GET /launcher/meta/<version>, expecting {"files":[{"path","hash","size"}]}, and maps each
     * path to its FileMeta. A later duplicate path replaces an earlier one. A non-200 status
     * leaves the map empty. An exception partway through the array logs and returns the entries
     * gathered so far.
     */
    private static Map<String, FileMeta> fetchServerMeta(String version) {
        Map<String, FileMeta> files = new HashMap<>();
        try {
            URL url = new URL(BASE_URL + "/launcher/meta/" + version);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            if (conn.getResponseCode() == 200) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    JsonObject json = JsonParser.parseString(sb.toString()).getAsJsonObject();
                    JsonArray filesArray = json.getAsJsonArray("files");
                    for (JsonElement fileElem : filesArray) {
                        JsonObject file = fileElem.getAsJsonObject();
                        files.put(file.get("path").getAsString(),
                            new FileMeta(
                                file.get("hash").getAsString(),
                                file.get("size").getAsLong()
                            ));
                    }
                }
            }
        } catch (Exception e) { log("Error fetching meta: " + e.getMessage()); }
        return files;
    }

    /**
     * Walks all of baseDir recursively and hashes every regular file, including logs and a bundled
     * JRE. Files whose path string contains .git anywhere are skipped. Keys are relative and use
     * forward slashes to match server paths. A file that cannot be hashed is left out, so
     * downloadUpdate treats it as absent and downloads it.
     */
    private static Map<String, String> scanLocalFiles() {
        Map<String, String> files = new HashMap<>();
        try (java.util.stream.Stream<Path> walk = Files.walk(baseDir)) {
            walk
                .filter(Files::isRegularFile)
                .filter(p -> !p.toString().contains(".git"))
                .forEach(path -> {
                    try {
                        String relativePath = baseDir.relativize(path).toString().replace("\\", "/");
                        String hash = calculateFileHash(path);
                        files.put(relativePath, hash);
                    } catch (Exception ignored) {}
                });
        } catch (Exception ignored) {}
        return files;
    }

    /**
     * Streams the file in 8 KiB blocks through SHA-256 and returns 64 lowercase hex characters.
     */
    private static String calculateFileHash(Path path) throws Exception {
        try (InputStream is = Files.newInputStream(path)) {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) digest.update(buf, 0, len);
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        }
    }

    /**
     * hash is stored as the server sent it, possibly with a prefix; a size of zero or less makes
     * downloadFileFromServer use the response's Content-Length instead.
     */
    private static class FileMeta {
        String hash;
        long size;
        FileMeta(String hash, long size) { this.hash = hash; this.size = size; }
    }

    private static void downloadFile(String version, String filePath, long expectedSize, String expectedHash) throws Exception {
        downloadFile(version, filePath, expectedSize, expectedHash, filePath);
    }

    /**
     * The primary server is included only when a 2-second probe succeeds, but mirrors are always
     * included, and the first successful server returns. When every candidate fails, or the list
     * is empty, one more attempt against the primary server runs, and its exception reaches the
     * caller. Example: primary down and two mirrors failing means both mirrors are tried in random
     * order, then the primary, whose error is thrown.
     */
    private static void downloadFile(String version, String filePath, long expectedSize, String expectedHash, String saveAs) throws Exception {
        // Reachable primary server plus all mirrors, tried in random order
        List<String> servers = new ArrayList<>();
        if (isServerReachable(BASE_URL)) {
            servers.add(BASE_URL);
        }
        servers.addAll(MIRRORS);
        Collections.shuffle(servers);

        Exception lastError = null;
        for (String server : servers) {
            try {
                downloadFileFromServer(server + "/launcher/file/" + version + "/" + filePath, expectedSize, expectedHash, saveAs);
                return;
            } catch (Exception e) {
                lastError = e;
            }
        }

        // Final fallback
        downloadFileFromServer(BASE_URL + "/launcher/file/" + version + "/" + filePath, expectedSize, expectedHash, saveAs);
    }

    /**
     * Uses 10-second connect and 60-second read timeouts, and a non-200 status throws. The body
     * goes to a .part file, is checked against the expected hash, and only then replaces the
     * target. saveAs passes through resolveInBase, so a path escaping baseDir throws before
     * anything is written.
     */
    private static void downloadFileFromServer(String urlStr, long expectedSize, String expectedHash, String saveAs) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);

        if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());

        // Without a known size from meta, Content-Length is used; it is -1 when the server does
        // not send one.
        if (expectedSize <= 0) expectedSize = conn.getContentLengthLong();

        Path outPath = resolveInBase(saveAs);
        Files.createDirectories(outPath.getParent());
        // Written beside the target, which it replaces only when whole and matching the server's hash
        Path partPath = outPath.resolveSibling(outPath.getFileName() + ".part");

        long downloaded = 0;
        long lastUpdate = 0;
        long startTime = System.currentTimeMillis();

        setTitle("Downloading " + new File(saveAs).getName());

        try (InputStream in = conn.getInputStream();
             OutputStream out = new FileOutputStream(partPath.toFile())) {

            byte[] buf = new byte[65536];
            int len;

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                downloaded += len;

                // Reports after more than 1 KiB since the last report, or at exactly the expected
                // size. Example: 5 MiB after 2000 ms is 2,621,440 B/s, or 2.5 MB/s. With 10 MiB
                // expected, the remaining 5,242,880 bytes give an ETA of 2 s.
                if (downloaded - lastUpdate > 1024 || downloaded == expectedSize) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    double speedBps = elapsed > 0 ? (double) downloaded * 1000 / elapsed : 0;
                    double speed = speedBps / 1024 / 1024;
                    double downloadedMB = downloaded / 1024.0 / 1024;
                    double totalMB = expectedSize / 1024.0 / 1024;

                    String etaStr = "";
                    if (speedBps > 0) {
                        // When the size is unknown (-1), the ETA comes out negative and no ETA
                        // text is shown.
                        long etaSec = (long) ((expectedSize - downloaded) / speedBps);
                        if (etaSec > 3600) {
                            etaStr = String.format(" ETA: %dh %dm", etaSec / 3600, (etaSec % 3600) / 60);
                        } else if (etaSec > 60) {
                            etaStr = String.format(" ETA: %dm %ds", etaSec / 60, etaSec % 60);
                        } else if (etaSec > 0) {
                            etaStr = " ETA: " + etaSec + "s";
                        }
                    }

                    String progressStr = String.format("%.1f/%.1f MB (%.1f MB/s%s)",
                        downloadedMB, totalMB, speed, etaStr);
                    log(progressStr);

                    // With an unknown size the total becomes 1, so the UI percentage is capped at
                    // 100 from the first report.
                    setProgress((int) downloaded, (int) Math.max(expectedSize, 1));
                    setSpeedText(String.format("%.1f / %.1f MB • %.1f MB/s", downloadedMB, totalMB, speed));

                    lastUpdate = downloaded;
                }
            }
        } catch (IOException e) {
            Files.deleteIfExists(partPath);
            throw e;
        }
        // Case-insensitive comparison against the caller's bare hex hash; on a mismatch the .part
        // file is deleted and the existing target stays untouched.
        if (!calculateFileHash(partPath).equalsIgnoreCase(expectedHash)) {
            Files.delete(partPath);
            throw new IOException("Hash mismatch for " + saveAs);
        }
        Files.move(partPath, outPath, StandardCopyOption.REPLACE_EXISTING);

        long elapsed = System.currentTimeMillis() - startTime;
        // Adding 0.001 seconds avoids dividing by zero when the whole download took under a
        // millisecond.
        double speed = (downloaded / 1024.0 / 1024) / (elapsed / 1000.0 + 0.001);
        log(String.format("Downloaded %.1f MB (%.1f MB/s) - Done!", downloaded / 1024.0 / 1024, speed));

        setProgress((int) downloaded, (int) Math.max(expectedSize, 1));
    }

    /**
     * Normalises the joined path and rejects anything outside baseDir or equal to it. Example:
     * "bin/../bin/a.jar" becomes base/bin/a.jar, while "../x" or an absolute path elsewhere throws
     * IOException.
     */
    private static Path resolveInBase(String relative) throws IOException {
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = base.resolve(relative).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Path outside base directory: " + relative);
        }
        return resolved;
    }

    /**
     * Builds a 20-cell text bar. Example: 5 of 20 fills 5 cells, giving [ followed by five = and
     * fifteen spaces, then ]. A total of zero or less returns four = signs.
     */
    private static String getProgressBar(long current, long total) {
        if (total <= 0) return "====";
        int filled = (int) (current * 20 / total);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < 20; i++) sb.append(i < filled ? "=" : " ");
        sb.append("]");
        return sb.toString();
    }

    /**
     * GET /launcher/mirrors, expecting {"mirrors":[{"url":...}]}. Each URL not already present is
     * appended in order. Any failure is logged and keeps the mirrors added so far.
     */
    private static void loadMirrors() {
        try {
            URL url = new URL(BASE_URL + "/launcher/mirrors");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if (conn.getResponseCode() == 200) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    JsonObject json = JsonParser.parseString(sb.toString()).getAsJsonObject();
                    JsonArray mirrorsArray = json.getAsJsonArray("mirrors");
                    for (JsonElement elem : mirrorsArray) {
                        JsonObject mirror = elem.getAsJsonObject();
                        String mirrorUrl = mirror.get("url").getAsString();
                        if (!MIRRORS.contains(mirrorUrl)) {
                            MIRRORS.add(mirrorUrl);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log("Mirrors unavailable: " + e.getMessage());
        }
    }

    /**
     * Counts as reachable only when the version endpoint answers 200 within the 2-second connect
     * and read timeouts.
     */
    private static boolean isServerReachable(String serverUrl) {
        try {
            URL url = new URL(serverUrl + "/launcher/version");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            return conn.getResponseCode() == 200;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads the whole file, then keeps only the last maxLines. Example: 250 lines with a limit of
     * 200 give an "... (50 lines omitted)" header followed by the last 200 lines. A missing or
     * unreadable file yields a placeholder text instead of throwing.
     */
    private static String readFileSafe(Path path, int maxLines) {
        if (!Files.exists(path)) return "(file not found)";
        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            if (lines.size() <= maxLines) return String.join("\n", lines);
            List<String> tail = lines.subList(lines.size() - maxLines, lines.size());
            return "... (" + (lines.size() - maxLines) + " lines omitted)\n" + String.join("\n", tail);
        } catch (Exception e) {
            return "(error reading: " + e.getMessage() + ")";
        }
    }

    /**
     * Gathers the launcher version, the child's exit code and stderr, the last 200 lines of
     * latest.log and several system properties. total_memory_mb is the JVM's maximum heap. It also
     * copies only username, uuid and role from auth.json in a folder under the user's home, when
     * present. A missing or unparsable auth file leaves the user section empty.
     */
    private static Map<String, Object> collectCrashInfo(int exitCode, String stderr) {
        Map<String, Object> info = new HashMap<>();
        info.put("launcher_version", readCurrentVersion());
        info.put("exit_code", exitCode);
        info.put("stderr", stderr != null ? stderr : "");
        info.put("launcher_log", readFileSafe(logDir.resolve("latest.log"), 200));

        Map<String, Object> system = new HashMap<>();
        system.put("os_name", System.getProperty("os.name", "unknown"));
        system.put("os_version", System.getProperty("os.version", "unknown"));
        system.put("os_arch", System.getProperty("os.arch", "unknown"));
        system.put("java_version", System.getProperty("java.version", "unknown"));
        system.put("java_vendor", System.getProperty("java.vendor", "unknown"));
        system.put("available_processors", Runtime.getRuntime().availableProcessors());
        system.put("total_memory_mb", Runtime.getRuntime().maxMemory() / (1024 * 1024));
        info.put("system", system);

        Map<String, Object> user = new HashMap<>();
        try {
            Path authFile = Path.of(System.getProperty("user.home"), ".zernmc", "auth.json");
            if (Files.exists(authFile)) {
                String authContent = Files.readString(authFile, StandardCharsets.UTF_8);
                JsonObject authJson = JsonParser.parseString(authContent).getAsJsonObject();
                if (authJson.has("username")) user.put("username", authJson.get("username").getAsString());
                if (authJson.has("uuid")) user.put("uuid", authJson.get("uuid").getAsString());
                if (authJson.has("role")) user.put("role", authJson.get("role").getAsInt());
            }
        } catch (Exception ignored) {}
        info.put("user", user);

        return info;
    }

    /**
     * Runs on the EDT via invokeLater. The report is shown as pretty-printed JSON, and the same
     * map is what gets sent. Sending runs on a new thread so the window stays responsive. Success
     * waits 1.2 seconds, then exits with the child's code; failure re-enables the button. The
     * Close button also exits with the child's code, while closing the window through the system
     * frame exits with 0.
     */
    private static void showCrashDialog(int exitCode, String stderr) {
        Map<String, Object> crashInfo = collectCrashInfo(exitCode, stderr);

        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
        String fullReport = gson.toJson(crashInfo);

        JFrame frame = new JFrame("ZernMC Launcher - Crash Report");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(700, 520);
        frame.setLocationRelativeTo(null);
        frame.setResizable(true);

        Color bgColor = new Color(12, 12, 18);
        Color surfaceColor = new Color(22, 22, 31);
        Color accentColor = new Color(233, 69, 96);
        Color textColor = new Color(238, 238, 240);
        Color mutedColor = new Color(136, 136, 154);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(bgColor);
        root.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        JLabel titleLabel = new JLabel("ZernMC Launcher Crashed (code: " + exitCode + ")");
        titleLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
        titleLabel.setForeground(accentColor);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
        root.add(titleLabel, BorderLayout.NORTH);

        JTextArea logArea = new JTextArea(fullReport);
        logArea.setEditable(false);
        logArea.setFont(new Font("Consolas", Font.PLAIN, 12));
        logArea.setBackground(surfaceColor);
        logArea.setForeground(textColor);
        logArea.setCaretColor(textColor);
        logArea.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JScrollPane scrollPane = new JScrollPane(logArea);
        scrollPane.setBorder(BorderFactory.createLineBorder(new Color(42, 42, 58)));
        scrollPane.getViewport().setBackground(surfaceColor);
        root.add(scrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 12));
        buttonPanel.setOpaque(false);

        JLabel statusLabel = new JLabel(" ");
        statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        statusLabel.setForeground(mutedColor);
        buttonPanel.add(statusLabel);

        JButton openLogsBtn = new JButton("Open Logs Folder");
        styleCrashButton(openLogsBtn, mutedColor, bgColor);
        openLogsBtn.addActionListener(e -> {
            try {
                java.awt.Desktop.getDesktop().open(logDir.toFile());
            } catch (Exception ignored) {}
        });
        buttonPanel.add(openLogsBtn);

        JButton sendBtn = new JButton("Send to Server");
        styleCrashButton(sendBtn, new Color(69, 233, 96), bgColor);
        sendBtn.addActionListener(e -> {
            sendBtn.setEnabled(false);
            sendBtn.setText("Sending...");
            new Thread(() -> {
                boolean ok = sendCrashReport(crashInfo);
                SwingUtilities.invokeLater(() -> {
                    if (ok) {
                        statusLabel.setForeground(new Color(69, 233, 96));
                        statusLabel.setText("Crash report sent. Thank you!");
                        sendBtn.setText("Sent");
                        new Thread(() -> {
                            try { Thread.sleep(1200); } catch (InterruptedException ignored) {}
                            SwingUtilities.invokeLater(() -> {
                                frame.dispose();
                                System.exit(exitCode);
                            });
                        }).start();
                    } else {
                        statusLabel.setForeground(accentColor);
                        statusLabel.setText("Failed to send. Check logs folder.");
                        sendBtn.setEnabled(true);
                        sendBtn.setText("Send to Server");
                    }
                });
            }).start();
        });
        buttonPanel.add(sendBtn);

        JButton closeBtn = new JButton("Close");
        styleCrashButton(closeBtn, new Color(69, 96, 233), bgColor);
        closeBtn.addActionListener(e -> {
            frame.dispose();
            System.exit(exitCode);
        });
        buttonPanel.add(closeBtn);

        root.add(buttonPanel, BorderLayout.SOUTH);
        frame.setContentPane(root);
        frame.setVisible(true);
        frame.toFront();
    }

    /**
     * Flat, borderless button that turns white on hover and returns to its given colour on exit.
     */
    private static void styleCrashButton(JButton btn, Color fg, Color bg) {
        btn.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        btn.setForeground(fg);
        btn.setBackground(bg);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setContentAreaFilled(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { btn.setForeground(Color.WHITE); }
            public void mouseExited(MouseEvent e) { btn.setForeground(fg); }
        });
    }

    /**
     * POSTs the map as compact UTF-8 JSON to /launcher/crash-report with an explicit
     * Content-Length and 10-second timeouts. Only status 200 counts as success. Other statuses
     * return false without logging, and exceptions are logged before returning false.
     */
    private static boolean sendCrashReport(Map<String, Object> data) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String jsonBody = gson.toJson(data);
            byte[] bodyBytes = jsonBody.getBytes(StandardCharsets.UTF_8);

            URL url = new URL(BASE_URL + "/launcher/crash-report");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(bodyBytes);
                os.flush();
            }

            int status = conn.getResponseCode();
            conn.disconnect();
            return status == 200;
        } catch (Exception e) {
            log("Crash report send failed: " + e.getMessage());
            return false;
        }
    }
}
