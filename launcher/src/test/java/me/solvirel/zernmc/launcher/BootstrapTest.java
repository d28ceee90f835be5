/*
 * Runs Bootstrap as a child JVM whose working folder is a temporary directory. Each test points it
 * at a stub launcher server that serves the release folder as version 1.0.1, started on a free
 * port and stopped in finally. The first test checks that the jar is downloaded, the version is
 * recorded and the CLI takes a command. The second checks that a failed jar download leaves the
 * existing jar in place.
 */
package me.solvirel.zernmc.launcher;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapTest {
    /**
     * The bootstrap's working folder, where it writes build.version and ZernMCLauncher.jar.
     */
    @TempDir Path base;
    /**
     * What the server offers for download; bin/zernmclauncher.jar is the launcher jar.
     */
    @TempDir Path release;

    /**
     * Skipped unless jdk.net.hosts.file is set.
     */
    @Test
    void updatesTheJarThenStartsItsCliWithTheUsersCommands() throws Exception {
        // The launcher CLI probes the game servers under their real names.
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "needs the stand-ins (stubs/start.sh)");
        String cp = System.getProperty("java.class.path");
        // The release's launcher jar: Main on this module's classes and libraries
        Manifest m = new Manifest();
        // The jar has no entries, only this manifest. Its Class-Path lists this run's classpath as
        // space-separated file URIs, so Main loads from those.
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Main.class.getName());
        m.getMainAttributes().put(Attributes.Name.CLASS_PATH, Stream.of(cp.split(File.pathSeparator))
                .map(e -> Path.of(e).toUri().toString()).collect(Collectors.joining(" ")));
        Files.createDirectories(release.resolve("bin"));
        new JarOutputStream(Files.newOutputStream(release.resolve("bin/zernmclauncher.jar")), m).close();
        LauncherServer server = LauncherServer.start(0, release, "1.0.1");
        try {
            // launcher.server aims the bootstrap at the stub. Merging standard error into the
            // output lets one read collect everything.
            ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dlauncher.server=" + server.url(), "-cp", cp, Bootstrap.class.getName(), "--cli")
                    .directory(base.toFile()).redirectErrorStream(true);
            // user.home for every JVM of the run, the launcher child included
            pb.environment().merge("JAVA_TOOL_OPTIONS", " -Duser.home=" + base.resolve("home"), String::concat);
            Process p = pb.start();
            // Kills the child after 120 seconds, so a hang ends readAllBytes with end of stream
            // instead of blocking the test.
            CompletableFuture.delayedExecutor(120, TimeUnit.SECONDS).execute(p::destroyForcibly);
            // Sends a single command, then closes stdin, so the CLI reaches end of input.
            p.getOutputStream().write("help\n".getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().close();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, p.waitFor(), out);
            assertTrue(out.contains("Updated to v1.0.1") && out.contains("Starting CLI mode..."), out);
            // The file must hold exactly "1.0.1", with no trailing newline.
            assertEquals("1.0.1", Files.readString(base.resolve("build.version")));
            // Files.mismatch returns -1 only when both files are byte for byte the same.
            assertEquals(-1, Files.mismatch(release.resolve("bin/zernmclauncher.jar"), base.resolve("ZernMCLauncher.jar")));
            assertTrue(out.contains("offline NAME NICK"), out);
        } finally {
            server.stop();
        }
    }

    @Test
    void failedJarDownloadKeepsTheOldJar() throws Exception {
        // the release holds no launcher jar: /launcher/download/jar answers 404
        LauncherServer server = LauncherServer.start(0, release, "1.0.1");
        try {
            Files.writeString(base.resolve("ZernMCLauncher.jar"), "old");
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dlauncher.server=" + server.url(), "-cp", System.getProperty("java.class.path"), Bootstrap.class.getName(), "--cli")
                    .directory(base.toFile()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The exit code is not checked, only that the file keeps its contents; the output
            // serves as the failure message.
            p.waitFor();
            assertEquals("old", Files.readString(base.resolve("ZernMCLauncher.jar")), out);
        } finally {
            server.stop();
        }
    }
}
