/*
 * Drives installs, launches, offline launches and server pack updates through the page's HTTP API
 * against a stub launcher server. The server is started once, and one account, "gamer", is
 * registered and logged in for every test. Installs are skipped unless jdk.net.hosts.file is set,
 * because they reach the game's and loaders' servers by their real names. install() posts the
 * request and polls progress until it stops. Launch results are read back from the game log
 * endpoint by gameLogAfter(). The pass granted in serverPackLaunchNeedsPass stays on the server
 * for "gamer" in any test that runs after it.
 */
package me.solvirel.zernmc.launcher.minecraft;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.solvirel.zernmc.launcher.api.LauncherAPI;
import me.solvirel.zernmc.launcher.minecraft.launch.LaunchCommandBuilder;
import me.solvirel.zernmc.launcher.minecraft.model.LaunchOptions;
import me.solvirel.zernmc.launcher.ui.jfx.Page;
import me.solvirel.zernmc.stubs.LauncherServer;

/** Install, launch and server packs through JFXLauncher's handlers against the stand-ins. */
class GameTest {

    static LauncherServer server;
    static final LauncherAPI api = new LauncherAPI();

    @BeforeAll
    static void start(@TempDir Path release) throws Exception {
        // Starts the server and the page together. The server is kept only so stop() can end it
        // and tests can change its state.
        server = Page.startWithServer(release);
        assertTrue(api.register("gamer", "pw").isSuccess());
    }

    @AfterAll
    static void stop() { server.stop(); }

    /**
     * Returns the whole JSON reply, so callers read success, error or data from it.
     */
    static JSONObject call(String path, JSONObject body) throws Exception {
        return Page.call(path, body);
    }

    /** POST /api/install, then polls /api/install/progress until it ends; returns the last stage. */
    static String install(String name, String version, String loader, String extraKey, String extra) throws Exception {
        // Checked here, so every test that installs is skipped without the property.
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "needs the external stand-ins (stubs/start.sh)");
        JSONObject body = new JSONObject().put("name", name).put("version", version).put("loader", loader);
        if (extraKey != null) body.put(extraKey, extra);
        JSONObject r = call("/api/install", body);
        assertTrue(r.getBoolean("success"), r.toString());
        JSONObject p;
        // Sleeps before each poll. The loop has no limit and ends only when inProgress turns
        // false.
        do {
            Thread.sleep(200);
            p = call("/api/install/progress", null).getJSONObject("data");
        } while (p.getBoolean("inProgress"));
        return p.getString("stageName");
    }

    /** The game log once it holds marker and, after it, the end of that run's output. */
    static String gameLogAfter(String marker) throws Exception {
        // Up to 150 polls 200 ms apart, about 30 seconds, before failing.
        for (int i = 0; i < 150; i++) {
            String log = call("/api/game-logs", null).get("data").toString();
            int at = log.indexOf(marker);
            // "] done" is searched only from the marker on, so the end of an earlier run in the
            // same log does not count.
            if (at >= 0 && log.indexOf("] done", at) >= 0) return log;
            Thread.sleep(200);
        }
        fail("no game output " + marker);
        // fail() throws; this return only satisfies the compiler.
        return null;
    }

    @Test
    void vanillaInstallsBuildsCommandAndLaunches() throws Exception {
        // The asset index "1.20" comes from the installed version's data, not from the version
        // name.
        assertEquals("Done", install("van", "1.20.4", "vanilla", null, null));
        Instance inst = InstanceManager.getInstance("van");
        assertEquals("1.20", inst.getAssetIndex());
        assertTrue(Files.exists(inst.getPath().resolve("natives/liblwjgl.so")));

        // Builds the command directly, without starting the game, to inspect each argument.
        LaunchOptions o = new LaunchOptions();
        o.setMaxMemory(1024);
        o.setWidth(900);
        o.setHeight(600);
        o.setUsername("gamer");
        o.setAccessToken("tok");
        o.setUuid("u-1");
        o.setExtraJvmArgs(List.of("-Dx=1"));
        List<String> cmd = new LaunchCommandBuilder(inst).build(o);
        // Each option's value is the argument right after its flag.
        assertEquals("tok", cmd.get(cmd.indexOf("--accessToken") + 1));
        assertEquals("900", cmd.get(cmd.indexOf("--width") + 1));
        assertTrue(cmd.get(cmd.indexOf("-cp") + 1).endsWith("1.20.4.jar"), cmd.toString());
        // The extra argument must come before the main class to be taken as a JVM option, not a
        // game argument.
        assertTrue(cmd.indexOf("-Dx=1") < cmd.indexOf("me.solvirel.zernmc.stubs.game.GameMain"));
        // -Xmx1024M comes from maxMemory 1024, and no ${...} placeholder may be left unreplaced.
        assertTrue(cmd.contains("-Xmx1024M") && cmd.contains("1.20") && !cmd.toString().contains("${"), cmd.toString());

        JSONObject r = call("/api/launch", new JSONObject().put("name", "van"));
        assertTrue(r.getBoolean("success"), r.toString());
        String log = gameLogAfter("[stand-in game] done");
        // The game prints its arguments and native paths, showing the username and native library
        // arrived.
        assertTrue(log.contains("arg 1: gamer") && log.contains("liblwjgl.so"), log);
    }

    @Test
    void loadersInstallAndLaunchOffline() throws Exception {
        // fabric takes the newest loader when none is given; forge and neoforge run their installers
        assertEquals("Done", install("fab", "1.21.1", "fabric", null, null));
        // With no loaderVersion given, the instance must record the first version the API lists.
        assertEquals(api.getLoaderVersions("1.21.1", "fabric").getData().get(0), InstanceManager.getInstance("fab").getLoaderVersion());
        assertEquals("Done", install("frg", "1.21.1", "forge", "loaderVersion", "52.0.16"));
        // Exactly one NeoForge version is listed for 1.20.4.
        assertEquals(List.of("20.4.237"), api.getLoaderVersions("1.20.4", "neoforge").getData());
        assertEquals("Done", install("neo", "1.20.4", "neoforge", "loaderVersion", "20.4.237"));
        // Compared as compact JSON text, so it relies on version.json being written without
        // spaces.
        assertTrue(Files.readString(InstanceManager.getInstance("neo").getPath().resolve("version.json"))
                .contains("\"inheritsFrom\":\"1.20.4\""));

        for (String name : List.of("fab", "frg", "neo")) {
            // Offline launches take the nickname instead of the session's name. The log after that
            // nickname must show the loader's argument.
            JSONObject r = call("/api/offline-launch", new JSONObject().put("name", name).put("nickname", "Nick_" + name));
            assertTrue(r.getBoolean("success"), r.toString());
            assertTrue(gameLogAfter("Nick_" + name).contains("--loader"));
        }
        // A loader version the server does not have must end at a stage other than "Done".
        assertFalse(install("bad", "1.21.1", "forge", "loaderVersion", "0.0.0").equals("Done"));
    }

    @Test
    void serverPackInstallsWithPresetAndUpdates() throws Exception {
        // Server packs install with loader "zernmc" and the pack name as the version. The preset
        // ends up in config/zern-preset.toml.
        assertEquals("Done", install("srv", "zern-survival", "zernmc", "preset", "lite"));
        Instance inst = InstanceManager.getInstance("srv");
        assertTrue(inst.isServerPack());
        assertEquals("zern-survival", inst.getServerPackName());
        assertTrue(Files.readString(inst.getPath().resolve("config/zern-preset.toml")).contains("lite"));
        Path config = inst.getPath().resolve("config/zern-core.toml");
        // Kept to show the update really replaced this file.
        String before = Files.readString(config);

        JSONObject check = call("/api/check-updates?name=srv", null).getJSONObject("data");
        assertFalse(check.getBoolean("hasUpdate"));
        // Until a new version is published, the check must report no update.
        server.publishPackVersion("zern-survival");
        assertTrue(call("/api/check-updates?name=srv", null).getJSONObject("data").getBoolean("hasUpdate"));
        JSONObject r = call("/api/update", new JSONObject().put("name", "srv"));
        // The update reports and records version 2, the first published after the install.
        assertEquals(2, r.getJSONObject("data").getInt("version"), r.toString());
        assertNotEquals(before, Files.readString(config));
        assertEquals(2, InstanceManager.getInstance("srv").getServerVersion());
    }

    @Test
    void serverPackLaunchNeedsPass() throws Exception {
        // A bare folder whose instance.json only marks it as a server pack, with no game
        // installed.
        assertTrue(InstanceManager.createInstanceFolder("gate"));
        Path dir = InstanceManager.getInstance("gate").getPath();
        Files.writeString(dir.resolve("instance.json"), "{\"serverPack\":true,\"serverPackName\":\"zern-survival\"}");

        JSONObject r = call("/api/launch", new JSONObject().put("name", "gate"));
        assertEquals("Server pack requires an active pass", r.getString("error"));
        server.grantPass("gamer");
        // Refreshes the session so the launcher sees the newly granted pass.
        api.checkSession();
        // past the gate: the launch itself is tried and fails for want of an installed game
        r = call("/api/launch", new JSONObject().put("name", "gate"));
        // Once past the pass check, the launch fails because the game is not installed.
        assertTrue(r.getString("error").contains("not installed"), r.toString());
    }
}
