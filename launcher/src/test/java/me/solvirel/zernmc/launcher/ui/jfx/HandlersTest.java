/*
 * Exercises the page's JSON handlers against one LauncherServer shared by every test in the class.
 * LauncherAPI register and login set the account that later handler calls act for, so each test
 * registers its own user first. Each call goes through Page to the page's own HTTP server.
 */
package me.solvirel.zernmc.launcher.ui.jfx;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.solvirel.zernmc.launcher.api.LauncherAPI;
import me.solvirel.zernmc.launcher.minecraft.Instance;
import me.solvirel.zernmc.launcher.minecraft.InstanceManager;
import me.solvirel.zernmc.stubs.LauncherServer;

/** News, friends, playtime, whitelist mods and admin, through the page's handlers. */
class HandlersTest {

    static LauncherServer server;
    static final LauncherAPI api = new LauncherAPI();

    @BeforeAll
    static void start(@TempDir Path release) throws Exception {
        // startWithServer also deletes every existing instance, so a name like modded starts free.
        server = Page.startWithServer(release);
    }

    @AfterAll
    static void stop() { server.stop(); }

    static JSONObject call(String path, String body) throws Exception {
        return Page.call(path, body);
    }

    @Test
    void newsFriendsAndPlaytimeReachTheServerPerUser() throws Exception {
        assertTrue(api.register("ann", "pw").isSuccess());
        // The news handler returns its payload as a JSON string under data, so that string is
        // parsed a second time.
        assertTrue(new JSONObject(call("/api/news", null).getString("data")).getJSONArray("news").length() > 0);
        // Registering bob switches the session, so the friend request and the 42 seconds below are
        // bob's. This is why ann later sees bob's request and a total of 0.
        assertTrue(api.register("bob", "pw").isSuccess());
        assertTrue(call("/api/friends/add", "{\"username\":\"ann\"}").getBoolean("success"));
        call("/api/playtime/sync", "{\"instance\":\"x\",\"seconds\":42}");
        assertEquals(42, call("/api/playtime/stats", null).getJSONObject("data").getInt("total_seconds"));

        assertTrue(api.login("ann", "pw").isSuccess());
        assertEquals("bob", call("/api/friends/requests", null).getJSONArray("data").getJSONObject(0).getString("username"));
        assertTrue(call("/api/friends/accept", "{\"username\":\"bob\"}").getBoolean("success"));
        assertEquals("bob", call("/api/friends/list", null).getJSONArray("data").getJSONObject(0).getString("username"));
        assertEquals(0, call("/api/playtime/stats", null).getJSONObject("data").getInt("total_seconds"));
    }

    @Test
    void whitelistModInstalledToggledAndDeleted() throws Exception {
        assertTrue(api.register("modder", "pw").isSuccess());
        InstanceManager.createInstanceFolder("modded");
        // Installs the first whitelisted mod the server lists, by its name and hash; the file
        // written under mods must match the listed size.
        JSONObject mod = call("/api/whitelist/mods", null).getJSONArray("data").getJSONObject(0);
        String name = mod.getString("name");
        assertTrue(call("/api/whitelist/mods/install", new JSONObject().put("instance", "modded")
                .put("modName", name).put("modHash", mod.getString("hash")).toString()).getBoolean("success"));
        Path mods = InstanceManager.getInstance("modded").getPath().resolve("mods");
        assertEquals(mod.getLong("size"), Files.size(mods.resolve(name)));

        // enable is sent as the string false, not as a boolean.
        String toggle = new JSONObject().put("instance", "modded").put("file", name).put("enable", "false").toString();
        assertTrue(call("/api/mods/toggle", toggle).getBoolean("success"));
        assertTrue(Files.exists(mods.resolve(name + ".disabled")));
        assertTrue(call("/api/mods/delete", "{\"instance\":\"modded\",\"file\":\"" + name + ".disabled\"}").getBoolean("success"));
        // A second delete of the same file reports failure because the file is already gone.
        assertFalse(call("/api/mods/delete", "{\"instance\":\"modded\",\"file\":\"" + name + ".disabled\"}").getBoolean("success"));

        // One settings call both renames the instance and changes its loader.
        assertTrue(call("/api/pack/settings", "{\"name\":\"modded\",\"newName\":\"renamed\",\"loader\":\"fabric\"}").getBoolean("renamed"));
        assertNull(InstanceManager.getInstance("modded"));
        assertEquals("fabric", InstanceManager.getInstance("renamed").getLoaderType());
    }

    @Test
    void adminRoutesOnlyForAdmins() throws Exception {
        assertTrue(api.register("plain", "pw").isSuccess());
        // A refusal may come without a success field, so a missing field counts as false.
        assertFalse(call("/api/admin/users", null).optBoolean("success", false));
        assertTrue(api.login("admin", "admin").isSuccess());
        assertTrue(call("/api/admin/users", null).getBoolean("success"));
        String upload = new JSONObject().put("filename", "extra.jar").put("data", "AAEC").toString();
        assertTrue(call("/api/admin/whitelist/mods", upload).getBoolean("success"));
        assertTrue(call("/api/whitelist/mods", null).getJSONArray("data").toString().contains("extra.jar"));
    }
}
