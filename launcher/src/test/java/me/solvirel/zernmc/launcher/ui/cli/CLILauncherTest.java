/*
 * Drives Main in --cli mode end to end. A LauncherServer on port 0 serves a fresh release
 * directory, and its URL goes into both the launcher.server property and ZHttpClient before main
 * runs. A server-pack instance is written straight into the instances directory. A fixed script
 * replaces System.in and a UTF-8 buffer replaces System.out; the finally block restores both
 * streams and stops the server even when main throws, and the transcript is checked only after
 * that.
 */
package me.solvirel.zernmc.launcher.ui.cli;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.solvirel.zernmc.launcher.Main;
import me.solvirel.zernmc.launcher.utils.Config;
import me.solvirel.zernmc.launcher.utils.ZHttpClient;
import me.solvirel.zernmc.stubs.LauncherServer;

/** Commands typed into Main --cli against the launcher stand-in. */
class CLILauncherTest {

    @Test
    void commandsFromStandardInput(@TempDir Path release) throws Exception {
        LauncherServer server = LauncherServer.start(0, release, "1.0.0");
        System.setProperty("launcher.server", server.url());
        ZHttpClient.setBaseUrl(server.url());
        // under the external stand-ins DomainSelector may pick one of their mirrors instead
        String user = "cli" + System.nanoTime();
        // an installed server pack, as instance.json marks it
        Path pack = Config.getInstancesDir().resolve("clipack");
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("instance.json"), "{\"minecraftVersion\":\"1.21.1\",\"serverPack\":true,"
                + "\"serverPackName\":\"zern\",\"serverVersion\":1}");

        // Order matters here: the first launch runs before anyone is registered and the second
        // runs after registering a user without a pass. The bare create is there to draw the usage
        // message.
        String commands = "launch clipack\nregister " + user + " pw\nwhoami\nlaunch clipack\ncreate\n"
                + "create clilocal\nexists clilocal\nlist\ndelete clilocal\nexists clilocal\ndelete clipack\nfoo\nexit\nwhoami\n";
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Main.main(new String[] {"--cli"});
        } finally {
            System.setIn(in);
            System.setOut(out);
            server.stop();
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("\nAPI domain: "), text);
        assertTrue(text.contains("Services: launcher online, "), text);
        assertTrue(text.contains("> Error: Not authenticated\n> Registered: " + user + "\n> " + user + " (pass active: false)\n"
                + "> Error: Server pack requires an active pass\n> Usage: create NAME\n> Created: clilocal"), text);
        assertTrue(text.contains("> Exists: true\n> Instances: "), text);
        // The listing shows minecraftVersion, then vanilla because instance.json names no loader,
        // then the serverPackName and serverVersion fields in brackets.
        assertTrue(text.contains("  clipack 1.21.1 vanilla [zernmc zern v1]"), text);
        // nothing is read after exit
        assertTrue(text.endsWith("> Deleted: clilocal\n> Exists: false\n> Deleted: clipack\n> Unknown command: foo (type help)\n> "), text);
    }
}
