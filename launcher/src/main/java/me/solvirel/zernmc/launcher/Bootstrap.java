/*
 * Starts the launcher: it checks a server for a newer build, replaces the main jar (and its own
 * executable, if it finds one) when there is one, then runs that jar in a child JVM. main sets the
 * working folder and log folder first, because every file step resolves against them. Next it
 * removes leftover .update files and compares the local version file with the version the server
 * reports; updateJar and selfUpdate run only when the server's version is newer. Both replacements
 * follow one pattern: rename the old file to name.update, download to the old name, and move the
 * renamed file back if the download fails. The child's exit code becomes this process's exit code.
 */
package me.solvirel.zernmc.launcher;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class Bootstrap {

    /**
     * Plain-text file in the working folder holding the installed version; when it is missing or
     * unreadable the version counts as 0.0.0, and it is rewritten only after a completed jar
     * download.
     */
    private static final String VERSION_FILE = "build.version";
    private static final String JAR_NAME     = "ZernMCLauncher.jar";
    /**
     * The launcher.server system property replaces the built-in default, and every endpoint
     * (version, jar, exe) is built from this root, so all three move together.
     */
    private static final String BASE_URL     = System.getProperty("launcher.server", "https://api.launcher.example");

    /**
     * Set once at the start of main to the absolute current directory; every file this class
     * touches is resolved against it, so the launcher has to be started from its own folder.
     */
    private static Path baseDir;
    private static Path logDir;

    public static void main(String[] args) throws Exception {
        baseDir  = Paths.get("").toAbsolutePath();
        logDir   = baseDir.resolve("logs");
        // Created before the first log call, since log appends to a file inside this folder.
        Files.createDirectories(logDir);

        log("=== ZernMC Launcher ===");

        List<String> argList = Arrays.asList(args);
        // Any argument equal to --cli selects console mode; every other argument list, including
        // an empty one, starts JFX mode.
        boolean cliMode = argList.contains("--cli");
        boolean jfxMode = !cliMode;

        // Runs before any update, so backups left by the previous update are cleared before this
        // run may create new ones.
        cleanupStaleUpdates();

        String currentVersion = readCurrentVersion();
        // Gives unknown on any network or parse failure; isNewer then returns false, so an offline
        // start skips updating and launches the installed jar.
        String serverVersion  = getServerVersion();

        log("Local version: " + currentVersion);
        log("Server version: " + serverVersion);

        // проверяем обновление и меняем обновлёный jar и к полученной версии обновляемся
        if (isNewer(serverVersion, currentVersion)) {
            log("Update available!");
            // If the download fails, updateJar restores the old jar and rethrows, which ends main
            // before anything is launched.
            updateJar(serverVersion);
            // self-update bootstrap после jar
            Path ownExe = getOwnExe();
            // ownExe is null when no executable named like the launcher is found, for example when
            // started through plain java with no known exe in the folder; then only the jar is
            // updated.
            if (ownExe != null) {
                log("Self-updating bootstrap...");
                // возвращается, только если exe не удалось переименовать: тогда запускаемся со старым exe
                selfUpdate(ownExe);
            }
            // Reached only when selfUpdate returned or was skipped, since a successful selfUpdate
            // exits the process; updateJar has already written this same value.
            Files.writeString(baseDir.resolve(VERSION_FILE), serverVersion);
            log("Updated to v" + serverVersion);
        } else {
            log("Version is up to date");
        }

        if (jfxMode) launchJFX();
        else          launchCLI();
    }

    //удаляем старые файлы foo.exe.update если такое есть
    private static void cleanupStaleUpdates() {
        try (Stream<Path> files = Files.list(baseDir)) {
            // Matches any file whose name ends in .update, including a jar backup left when an
            // earlier updateJar stopped before its own cleanup; errors are ignored per file, so
            // one locked file does not stop the rest.
            files.filter(p -> p.toString().endsWith(".update"))
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                            log("Cleaned stale: " + p.getFileName());
                        } catch (Exception ignored) {}
                    });
        } catch (Exception ignored) {}
    }

    //обновляем jar
    private static void updateJar(String newVersion) throws Exception {
        // The current jar is renamed aside before downloading, so the download writes a fresh file
        // under the original name and the old one can be put back.
        Path jarFile   = baseDir.resolve(JAR_NAME);
        Path jarUpdate = baseDir.resolve(JAR_NAME + ".update");

        if (Files.exists(jarFile)) {
            try {
                Files.move(jarFile, jarUpdate, StandardCopyOption.REPLACE_EXISTING);
                log("Renamed " + JAR_NAME + " → " + JAR_NAME + ".update");
            } catch (Exception e) {
                // A failed rename is only logged; the download then overwrites the existing jar in
                // place, and no backup exists to restore.
                log("Could not rename " + JAR_NAME + ": " + e.getMessage());
            }
        }

        // скачиваем /launcher/download/jar → ZernMCLauncher.jar; не вышло — возвращаем старый jar
        try {
            downloadFile(BASE_URL + "/launcher/download/jar", jarFile);
        } catch (Exception e) {
            // Restores only when the rename succeeded; a partially written new jar is replaced by
            // the backup.
            if (Files.exists(jarUpdate)) Files.move(jarUpdate, jarFile, StandardCopyOption.REPLACE_EXISTING);
            throw e;
        }
        log("Downloaded new " + JAR_NAME);

        // удаляем .update
        try {
            Files.deleteIfExists(jarUpdate);
            log("Removed " + JAR_NAME + ".update");
        } catch (Exception e) {
            log("Could not remove " + JAR_NAME + ".update: " + e.getMessage());
        }

        // Written only after a completed download, so a failed update keeps the old number and the
        // next start tries again.
        Files.writeString(baseDir.resolve(VERSION_FILE), newVersion);
    }

    //обновляем exe
    private static void selfUpdate(Path exePath) throws Exception {
        String exeName  = exePath.getFileName().toString();
        // The backup is resolved against baseDir, not the exe's own folder, so it lands in the
        // working folder even when the exe lives elsewhere.
        Path exeUpdate  = baseDir.resolve(exeName + ".update");

        try {
            Files.move(exePath, exeUpdate, StandardCopyOption.REPLACE_EXISTING);
            log("Renamed " + exeName + " → " + exeName + ".update");
        } catch (Exception e) {
            log("Could not rename " + exeName + ": " + e.getMessage());
            return;
        }

        // скачиваем /launcher/download/exe под тем же именем что был; не вышло — возвращаем старый
        try {
            downloadFile(BASE_URL + "/launcher/download/exe", exePath);
        } catch (Exception e) {
            // Unlike in updateJar, the backup always exists here, because a failed rename has
            // already returned.
            Files.move(exeUpdate, exePath, StandardCopyOption.REPLACE_EXISTING);
            throw e;
        }
        log("Launching new " + exeName + "...");

        // Starts the new exe with the same working folder and console; no arguments from this run
        // are passed on.
        new ProcessBuilder(exePath.toAbsolutePath().toString())
                .directory(baseDir.toFile())
                .inheritIO()
                .start();

        // .update чистится при следующем запуске через cleanupStaleUpdates
        Thread.sleep(500);
        // The pause before exiting gives the child time to start; exit code 0 ends this process
        // here, so nothing after the selfUpdate call in main runs.
        log("Exiting old process");
        System.exit(0);
    }

    //получаем путь к собственному exe
    private static Path getOwnExe() {
        // через ProcessHandle
        try {
            // Path of the running binary, if the OS reports one; it is accepted only if its
            // lower-cased name contains zernmc, so a plain java binary falls through to the folder
            // search.
            String cmd = ProcessHandle.current().info().command().orElse(null);
            if (cmd != null) {
                Path p = Paths.get(cmd);
                String name = p.getFileName().toString().toLowerCase();
                if (name.contains("zernmc")) return p;
            }
        } catch (Exception ignored) {}

        // zernmc.exe или zernmc-cli.exe в текущей папке
        for (String name : Arrays.asList("zernmc.exe", "zernmc-cli.exe")) {
            // The two fixed names are checked in order, so zernmc.exe wins when both exist.
            Path p = baseDir.resolve(name);
            if (Files.exists(p)) return p;
        }

        return null;
    }

    private static void downloadFile(String urlStr, Path target) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Only status 200 is accepted; any other code throws before the target file is opened,
        // leaving the target untouched.
        if (conn.getResponseCode() == 200) {
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(target.toFile())) {
                byte[] buf = new byte[8192];
                long total = 0;
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    total += len;
                    // Progress is whole mebibytes by integer division: 5,000,000 bytes gives
                    // 5000000/1024 = 4882, then 4882/1024 = 4, printed as 4 MB; the carriage
                    // return rewrites the same console line.
                    System.out.print("\rDownloaded: " + (total / 1024 / 1024) + " MB");
                }
            }
            // Ends the progress line so later output starts on a fresh line.
            System.out.println();
        } else {
            throw new IOException("Server returned code: " + conn.getResponseCode());
        }
    }

    private static String readCurrentVersion() {
        Path f = baseDir.resolve(VERSION_FILE);
        try {
            // With 0.0.0, any server version above 0.0.0 counts as newer, so a fresh install
            // downloads the jar.
            if (!Files.exists(f)) return "0.0.0";
            return Files.readString(f).trim();
        } catch (Exception e) { return "0.0.0"; }
    }

    private static String getServerVersion() {
        // GET /launcher/version → {"version": "..."}
        try {
            URL url = new URL(BASE_URL + "/launcher/version");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == 200) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    // Only the first line is read, so the version has to appear on the response's
                    // first line.
                    String line = br.readLine();
                    if (line != null && line.contains("version")) {
                        // Keeps only the quoted value after "version": so {"version": "1.4.2"}
                        // gives 1.4.2; if the pattern does not match, replaceAll returns the line
                        // unchanged, and isNewer later rejects it as non-numeric.
                        return line.replaceAll(".*\"version\"\\s*:\\s*\"([^\"]+)\".*", "$1");
                    }
                }
            }
            return "unknown";
        } catch (Exception e) { return "unknown"; }
    }

    /**
     * Compares dot-separated numbers from left to right, padding the shorter version with zeros:
     * 1.10.0 against 1.9.5 is newer because 10 > 9, while 1.2 against 1.2.0 is equal and gives
     * false; any non-numeric part, such as unknown, gives false.
     */
    private static boolean isNewer(String server, String current) {
        try {
            String[] sa = server.split("\\.");
            String[] ca = current.split("\\.");
            int max = Math.max(sa.length, ca.length);
            for (int i = 0; i < max; i++) {
                int sv = i < sa.length ? Integer.parseInt(sa[i]) : 0;
                int cv = i < ca.length ? Integer.parseInt(ca[i]) : 0;
                if (sv > cv) return true;
                if (sv < cv) return false;
            }
            return false;
        } catch (Exception e) { return false; }
    }

    /**
     * Prints to the console and appends to logs/latest.log, creating the file if needed; nothing
     * in this class truncates it, and write errors are ignored so logging cannot stop an update.
     */
    private static void log(String msg) {
        String entry = "[" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] " + msg;
        System.out.println(entry);
        try {
            Files.writeString(logDir.resolve("latest.log"), entry + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }

    /**
     * Runs JAR_NAME in a child JVM with --jfx, echoes its merged output to this console, then
     * exits with the child's exit code; stdin is not passed to the child, unlike in launchCLI.
     */
    private static void launchJFX() throws Exception {
        Path javaBin = findJava();
        Path jarPath = baseDir.resolve(JAR_NAME);

        log("Starting JFX mode...");
        log("Java: " + javaBin);
        log("JAR: " + jarPath);

        List<String> cmd = new ArrayList<>();
        cmd.add(javaBin.toAbsolutePath().toString());
        cmd.add("-Dfile.encoding=UTF-8");
        cmd.add("-Dsun.stdout.encoding=UTF-8");
        cmd.add("-Dsun.stderr.encoding=UTF-8");
        cmd.add("-jar");
        cmd.add(jarPath.toAbsolutePath().toString());
        cmd.add("--jfx");

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(baseDir.toFile());

        // Устанавливаем UTF-8 для Windows консоли
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            pb.environment().put("JAVA_TOOL_OPTIONS", "-Dfile.encoding=UTF-8");
        }

        // With stderr merged into stdout, the single reader thread below sees every line, and the
        // child cannot block on an unread error pipe.
        pb.redirectErrorStream(true);

        Process p = pb.start();

        // Decodes as UTF-8, matching the child's -Dsun.stdout.encoding, and ends when the child
        // closes its output.
        Thread outputThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }
            } catch (Exception ignored) {}
        });
        outputThread.start();

        int code = p.waitFor();
        // System.exit below ends the reader thread even if it has not yet reached the end of the
        // stream.
        try { outputThread.interrupt(); } catch (Exception ignored) {}

        log("Exited with code: " + code);
        System.exit(code);
    }

    /**
     * Same steps as launchJFX, but it passes --cli and inherits this console's stdin so typed
     * input reaches the child directly.
     */
    private static void launchCLI() throws Exception {
        Path javaBin = findJava();
        Path jarPath = baseDir.resolve(JAR_NAME);

        log("Starting CLI mode...");
        log("Java: " + javaBin);
        log("JAR: " + jarPath);

        List<String> cmd = new ArrayList<>();
        cmd.add(javaBin.toAbsolutePath().toString());
        cmd.add("-Dfile.encoding=UTF-8");
        cmd.add("-Dsun.stdout.encoding=UTF-8");
        cmd.add("-Dsun.stderr.encoding=UTF-8");
        cmd.add("-jar");
        cmd.add(jarPath.toAbsolutePath().toString());
        cmd.add("--cli");

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(baseDir.toFile());

        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            pb.environment().put("JAVA_TOOL_OPTIONS", "-Dfile.encoding=UTF-8");
        }

        pb.redirectErrorStream(true);
        pb.redirectInput(ProcessBuilder.Redirect.INHERIT);

        Process p = pb.start();

        Thread outputThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }
            } catch (Exception ignored) {}
        });
        outputThread.start();

        int code = p.waitFor();
        try { outputThread.interrupt(); } catch (Exception ignored) {}

        log("Exited with code: " + code);
        System.exit(code);
    }

    /**
     * Returns the first Java binary that exists among: jre21/bin in the working folder, the bin
     * folder of the JVM running this code, and the first line printed by which; throws if none
     * exists.
     */
    private static Path findJava() {
        String os = System.getProperty("os.name").toLowerCase();
        String javaExe = os.contains("windows") ? "java.exe" : "java";

        // 1. jre21 рядом с лаунчером
        Path javaBin = baseDir.resolve("jre21").resolve("bin").resolve(javaExe);
        if (!Files.exists(javaBin)) {
            // 2. Java из свойства java.home
            javaBin = Paths.get(System.getProperty("java.home"), "bin", javaExe);
        }
        if (!Files.exists(javaBin)) {
            // 3. из PATH
            try {
                // which exits non-zero when nothing is found, which leaves javaBin at the missing
                // java.home path, so the check below throws.
                Process p = new ProcessBuilder("which", javaExe).start();
                if (p.waitFor() == 0) {
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(p.getInputStream()))) {
                        String path = br.readLine();
                        if (path != null) javaBin = Paths.get(path.trim());
                    }
                }
            } catch (Exception ignored) {}
        }
        if (!Files.exists(javaBin))
            throw new RuntimeException("Java not found. Make sure jre21 is present in the launcher folder or Java is installed on the system");
        return javaBin;
    }
}
