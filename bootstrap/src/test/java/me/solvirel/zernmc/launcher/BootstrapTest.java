package me.solvirel.zernmc.launcher;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.solvirel.zernmc.stubs.LauncherServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bootstrap run as a user runs it (--cli unless a test says): its own JVM, the base folder its working folder. */
class BootstrapTest {
    /**
     * Built jars are copied from here into the release and base folders; the dist.dir property
     * moves it, and it defaults to ../dist relative to the test's working folder.
     */
    static final Path DIST_BIN = Path.of(System.getProperty("dist.dir", "../dist"), "bin");
    @TempDir Path base;
    @TempDir Path release;
    String mode = "--cli";

    @BeforeEach
    void needsStandIns() {
        // The launcher CLI probes the game servers under their real names.
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "needs the stand-ins (stubs/start.sh)");
    }

    @Test
    void updatesChangedAndMissingFilesThenRepairsAMissingOne() throws Exception {
        // The release has both jars, and the base has only an outdated diagnostics jar. The first
        // run should therefore download one file and update the other.
        copy(DIST_BIN, release.resolve("bin"), "zernmclauncher.jar", "zernmcdiag.jar");
        Files.createDirectories(base.resolve("bin"));
        Files.writeString(base.resolve("bin/zernmcdiag.jar"), "old");
        LauncherServer server = LauncherServer.start(0, release, "1.0.0");
        try {
            String out = run(server.url());
            assertTrue(out.contains("Update available!") && out.contains("Downloading: bin/zernmclauncher.jar")
                    && out.contains("Updating: bin/zernmcdiag.jar"), out);
            // Files.mismatch returns -1 only when both files are byte-for-byte equal.
            assertEquals(-1, Files.mismatch(release.resolve("bin/zernmclauncher.jar"), base.resolve("bin/zernmclauncher.jar")));
            assertEquals(-1, Files.mismatch(release.resolve("bin/zernmcdiag.jar"), base.resolve("bin/zernmcdiag.jar")));

            // With the version now current, only the missing-file check can restore this jar.
            Files.delete(base.resolve("bin/zernmcdiag.jar"));
            out = run(server.url());
            assertTrue(out.contains("Version is up to date") && out.contains("Repairing missing files..."), out);
            assertEquals(-1, Files.mismatch(release.resolve("bin/zernmcdiag.jar"), base.resolve("bin/zernmcdiag.jar")));
        } finally {
            server.stop();
        }
    }

    @Test
    void serverDownRunsDiagnosticsWithTheUsersAnswersThenStartsOffline() throws Exception {
        copy(DIST_BIN, base.resolve("bin"), "zernmclauncher.jar", "zernmcdiag.jar");
        // The server is started and stopped at once to get a URL nothing answers on.
        LauncherServer down = LauncherServer.start(0, release, "1.0.0");
        String url = down.url();
        down.stop();
        // Each "y" is typed only after its prompt shows up in the output.
        String out = run(url, "Run network diagnostics? [y/N]", "y\n", "[diag] Client IP:", "y\n");
        assertTrue(out.contains("Send result: OK via"), out);
        assertTrue(out.contains("Diagnostics finished, exit code:"), out);
        assertTrue(out.contains("Server still unreachable") && out.contains("Offline mode: "), out);
    }

    @Test
    void startsTheLauncherCliInProcessWithTheUsersCommands() throws Exception {
        copy(DIST_BIN, release.resolve("bin"), "zernmclauncher.jar");
        copy(DIST_BIN, base.resolve("bin"), "zernmclauncher.jar");
        LauncherServer server = LauncherServer.start(0, release, "1.0.0");
        try {
            // An empty prompt matches before any output, so "help" is typed at once.
            String out = run(server.url(), "", "help\n");
            assertTrue(out.contains("Version is up to date") && !out.contains("Repairing"), out);
            assertTrue(out.contains("Loading launcher: ") && out.contains("offline NAME NICK"), out);
        } finally {
            server.stop();
        }
    }

    @Test
    void alteredOrCutDownloadsLeaveTheWorkingFiles() throws Exception {
        copy(DIST_BIN, release.resolve("bin"), "zernmclauncher.jar", "zernmcdiag.jar");
        copy(DIST_BIN, base.resolve("bin"), "zernmclauncher.jar");
        Files.writeString(base.resolve("bin/zernmcdiag.jar"), "old");
        Files.writeString(release.resolve("notes.txt"), "notes v2");
        Files.writeString(base.resolve("notes.txt"), "notes v1");
        // The release version differs from the installed jars, so every changed file is fetched.
        LauncherServer server = LauncherServer.start(0, release, "9.9.9");
        // in front of it: no mirrors, the diagnostics jar cut off, the notes altered on the way
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/launcher/mirrors")) {
                // A length of -1 sends a 404 with no body.
                ex.sendResponseHeaders(404, -1);
            } else if (path.endsWith("/zernmcdiag.jar")) {
                // The response promises 100000 bytes but sends 1000, then the throw skips
                // ex.close(), so the body arrives cut short.
                ex.sendResponseHeaders(200, 100000);
                ex.getResponseBody().write(new byte[1000]);
                ex.getResponseBody().flush();
                throw new IOException("connection dropped");
            } else if (path.endsWith("/notes.txt")) {
                // The body is the same 8 bytes long as the real "notes v2", so only a content
                // check can reject it.
                ex.sendResponseHeaders(200, 8);
                ex.getResponseBody().write("notes v3".getBytes(StandardCharsets.UTF_8));
            } else {
                // Every other path goes to the real server unchanged.
                server.handler().handle(ex);
            }
            ex.close();
        });
        front.start();
        try {
            String out = run("http://127.0.0.1:" + front.getAddress().getPort(), "", "help\n");
            assertEquals("old", Files.readString(base.resolve("bin/zernmcdiag.jar")), out);
            assertEquals("notes v1", Files.readString(base.resolve("notes.txt")), out);
            // The two failures are the cut diagnostics jar and the altered notes.
            assertTrue(out.contains("failed: 2") && out.contains("offline NAME NICK"), out);
        } finally {
            front.stop(0);
            server.stop();
        }
    }

    @Test
    void guiLaunchersOutputIsReadToItsEnd() throws Exception {
        // a launcher jar that writes more than a pipe holds to its standard output, then exits
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // This matches the version the server offers, so no update replaces this jar.
        m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "1.0.0");
        m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Chatty.class.getName());
        // Class-Path entries are space-separated URLs. toUri gives each directory a trailing slash
        // so it is searched as a folder.
        m.getMainAttributes().put(Attributes.Name.CLASS_PATH, Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(e -> Path.of(e).toUri().toString()).collect(Collectors.joining(" ")));
        Files.createDirectories(release.resolve("bin"));
        // The jar holds only the manifest; Chatty loads through Class-Path.
        new JarOutputStream(Files.newOutputStream(release.resolve("bin/zernmclauncher.jar")), m).close();
        copy(release.resolve("bin"), base.resolve("bin"), "zernmclauncher.jar");
        LauncherServer server = LauncherServer.start(0, release, "1.0.0");
        try {
            mode = "--jfx";
            // If the output were not drained, Chatty would block on a full pipe and never exit.
            assertTrue(run(server.url()).contains("JFX process exited with code: 0"));
        } finally {
            server.stop();
        }
    }

    static class Chatty {
        public static void main(String[] args) {
            // 5000 lines of about 52 bytes each make roughly 250 KB.
            for (int i = 0; i < 5000; i++) System.out.println("line " + i + " of what the launcher writes to its output");
        }
    }

    private static void copy(Path from, Path to, String... names) throws Exception {
        Files.createDirectories(to);
        // Files.copy throws if the target already exists.
        for (String n : names) Files.copy(from.resolve(n), to.resolve(n));
    }

    /** Runs Bootstrap in its mode; each answer is typed once the output holds its prompt, then input ends. */
    private String run(String server, String... promptsAndAnswers) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dlauncher.server=" + server, "-cp", System.getProperty("java.class.path"), Bootstrap.class.getName(), mode)
                .directory(base.toFile()).redirectErrorStream(true);
        // user.home for every JVM of the run, children included
        pb.environment().merge("JAVA_TOOL_OPTIONS", " -Duser.home=" + base.resolve("home"), String::concat);
        Process p = pb.start();
        // A hung run is killed after 120 s; waitFor then returns non-zero and the assertion prints
        // the output.
        CompletableFuture.delayedExecutor(120, TimeUnit.SECONDS).execute(p::destroyForcibly);
        Writer in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
        // With nothing to type, input ends at once, so any prompt reads end of input.
        if (promptsAndAnswers.length == 0) in.close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        int k = 0;
        // The first pass uses an empty line, so empty prompts match before the process writes
        // anything.
        for (String line = ""; line != null; line = reader.readLine()) {
            out.append(line).append('\n');
            // Prompts and answers come in pairs and are consumed in order. Several answers go out
            // in one pass if their prompts are already in the output.
            for (; k < promptsAndAnswers.length && out.indexOf(promptsAndAnswers[k]) >= 0; k += 2) {
                in.write(promptsAndAnswers[k + 1]);
                in.flush();
                if (k + 2 == promptsAndAnswers.length) in.close();
            }
        }
        // Bootstrap must exit with 0.
        assertEquals(0, p.waitFor(), out.toString());
        return out.toString();
    }
}
