package me.solvirel.zernmc.launcher;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.solvirel.zernmc.stubs.LauncherServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bootstrap --cli run as a user runs it: its own JVM, the base folder its working folder. */
class BootstrapTest {
    static final Path DIST_BIN = Path.of(System.getProperty("dist.dir", "../dist"), "bin");
    @TempDir Path base;
    @TempDir Path release;

    @BeforeEach
    void needsStandIns() {
        // The launcher CLI probes the game servers under their real names.
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "needs the stand-ins (stubs/start.sh)");
    }

    @Test
    void updatesChangedAndMissingFilesThenRepairsAMissingOne() throws Exception {
        copy(DIST_BIN, release.resolve("bin"), "zernmclauncher.jar", "zernmcdiag.jar");
        Files.createDirectories(base.resolve("bin"));
        Files.writeString(base.resolve("bin/zernmcdiag.jar"), "old");
        LauncherServer server = LauncherServer.start(0, release, "1.0.0");
        try {
            String out = run(server.url());
            assertTrue(out.contains("Update available!") && out.contains("Downloading: bin/zernmclauncher.jar")
                    && out.contains("Updating: bin/zernmcdiag.jar"), out);
            assertEquals(-1, Files.mismatch(release.resolve("bin/zernmclauncher.jar"), base.resolve("bin/zernmclauncher.jar")));
            assertEquals(-1, Files.mismatch(release.resolve("bin/zernmcdiag.jar"), base.resolve("bin/zernmcdiag.jar")));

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
        LauncherServer down = LauncherServer.start(0, release, "1.0.0");
        String url = down.url();
        down.stop();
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
            String out = run(server.url(), "", "help\n");
            assertTrue(out.contains("Version is up to date") && !out.contains("Repairing"), out);
            assertTrue(out.contains("Loading launcher: ") && out.contains("offline NAME NICK"), out);
        } finally {
            server.stop();
        }
    }

    private static void copy(Path from, Path to, String... names) throws Exception {
        Files.createDirectories(to);
        for (String n : names) Files.copy(from.resolve(n), to.resolve(n));
    }

    /** Runs Bootstrap --cli; each answer is typed once the output holds its prompt, then input ends. */
    private String run(String server, String... promptsAndAnswers) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dlauncher.server=" + server, "-cp", System.getProperty("java.class.path"), Bootstrap.class.getName(), "--cli")
                .directory(base.toFile()).redirectErrorStream(true);
        // user.home for every JVM of the run, children included
        pb.environment().merge("JAVA_TOOL_OPTIONS", " -Duser.home=" + base.resolve("home"), String::concat);
        Process p = pb.start();
        CompletableFuture.delayedExecutor(120, TimeUnit.SECONDS).execute(p::destroyForcibly);
        Writer in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
        if (promptsAndAnswers.length == 0) in.close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        int k = 0;
        for (String line = ""; line != null; line = reader.readLine()) {
            out.append(line).append('\n');
            for (; k < promptsAndAnswers.length && out.indexOf(promptsAndAnswers[k]) >= 0; k += 2) {
                in.write(promptsAndAnswers[k + 1]);
                in.flush();
                if (k + 2 == promptsAndAnswers.length) in.close();
            }
        }
        assertEquals(0, p.waitFor(), out.toString());
        return out.toString();
    }
}
