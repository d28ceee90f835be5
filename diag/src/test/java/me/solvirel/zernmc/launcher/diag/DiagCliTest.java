package me.solvirel.zernmc.launcher.diag;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The property is set in a static block so it is in place before any test touches the diag
 * classes; the child JVM gets the same value through -D.
 */
class DiagCliTest {
    static { System.setProperty("zernmc.diag.ip", "127.0.0.1"); }

    @Test
    void cliRunChecksWritesLogAndUploadsOnYes(@TempDir Path dir) throws Exception {
        // Skipped unless jdk.net.hosts.file is set, which makes the JVM resolve host names from a
        // file.
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "needs the stand-ins (stubs/start.sh)");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dzernmc.diag.ip=127.0.0.1", "-cp", System.getProperty("java.class.path"),
                DiagMain.class.getName(), "--cli", "--dir", dir.toString()).redirectErrorStream(true).start();
        // "y" answers the upload prompt, and closing stdin gives the child end-of-input after it.
        p.getOutputStream().write("y\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // Output is read fully before waitFor, so the child never blocks on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exit = p.waitFor();

        assertTrue(out.contains("[OK]   DNS / api.launcher.example / UDP Google 8.8.8.8 -> 127.0.0.1"), out);
        assertTrue(out.contains("[OK]   DNS / api.launcher.example / DoH Cloudflare -> 127.0.0.1"), out);
        assertFalse(out.contains("[FAIL]"), out);
        assertTrue(out.contains("[OK]   HTTP / http://127.0.0.1:1582/launcher/version"), out);
        assertTrue(out.contains("[OK]   HTTP / https://api.launcher.example/launcher/version"), out);
        assertTrue(out.contains("Send result: OK via https://api.launcher.example/diag/upload?name=diag_"), out);
        assertTrue(Files.readString(dir.resolve("diag.log")).contains("Client public IP: 127.0.0.1"));
        // The expected exit code is 1 only if an HTTP check failed, and 0 otherwise.
        assertEquals(out.contains("[FAIL] HTTP /") ? 1 : 0, exit, out);
    }

    @Test
    void windowListenersGetEachCheckOnce(@TempDir Path dir) {
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "needs the stand-ins (stubs/start.sh)");
        List<String> lines = new java.util.ArrayList<>();
        List<DiagCheck> checks = new java.util.ArrayList<>();
        // With onCheck set, submit sends check lines only to onCheck, so lines may hold other
        // text, such as the log path, but no [OK] or [FAIL] line.
        new NetworkDiagnostics(dir, lines::add, checks::add).run();
        assertFalse(checks.isEmpty());
        assertTrue(lines.stream().noneMatch(l -> l.contains("[OK]") || l.contains("[FAIL]")), lines.toString());
    }

    @Test
    void dnsAnswerIsOkOnlyWhenItHoldsAKnownServerIp() {
        assertEquals("OK", NetworkDiagnostics.resolveToCheck("h", "s", List.of("10.0.0.1", "127.0.0.1")).status());
        DiagCheck other = NetworkDiagnostics.resolveToCheck("h", "s", List.of("10.0.0.1"));
        assertEquals("FAIL", other.status());
        assertTrue(other.detail().contains("DIFFERENT from known 127.0.0.1"), other.detail());
        assertEquals("no A records", NetworkDiagnostics.resolveToCheck("h", "s", List.of()).detail());
    }

    @Test
    void parseIpTakesOnlyAnIpv4FromTheIpField() {
        assertEquals("127.0.0.1", NetworkDiagnostics.parseIp("{\"ip\": \"127.0.0.1\"}"));
        assertNull(NetworkDiagnostics.parseIp("{\"ip\":\"::1\"}"));
        assertNull(NetworkDiagnostics.parseIp("{\"addr\":\"127.0.0.1\"}"));
        assertNull(NetworkDiagnostics.parseIp(null));
    }
}
