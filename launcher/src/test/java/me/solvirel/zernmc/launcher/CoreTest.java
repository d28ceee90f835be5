/*
 * Runs in-process against one stub launcher server, shared by every test, started on a free port
 * before them all. The launcher.server property is set so settings without a saved serverUrl reach
 * it. ZHttpClient reads its base URL only when the class loads, so before each test the base URL
 * is set back to the server and the user is logged out. The tests cover registration, login, the
 * saved session file, settings through the page's HTTP API and download failover.
 */
package me.solvirel.zernmc.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.solvirel.zernmc.launcher.api.ApiResponse;
import me.solvirel.zernmc.launcher.api.LauncherAPI;
import me.solvirel.zernmc.launcher.api.auth.AuthService;
import me.solvirel.zernmc.launcher.auth.AuthManager;
import me.solvirel.zernmc.launcher.ui.jfx.Page;
import me.solvirel.zernmc.launcher.utils.ZHttpClient;
import me.solvirel.zernmc.stubs.LauncherServer;

/** Account, session, settings and failover against the launcher stand-in. */
class CoreTest {

    static LauncherServer server;
    static final LauncherAPI api = new LauncherAPI();
    /**
     * Resolved from user.home when the class loads; the tests read and rewrite this file directly.
     */
    static final Path AUTH = Paths.get(System.getProperty("user.home"), ".zernmc", "auth.json");

    @BeforeAll
    static void start(@TempDir Path release) throws Exception {
        server = LauncherServer.start(0, release, "1.0.0");
        System.setProperty("launcher.server", server.url());
    }

    @AfterAll
    static void stop() { server.stop(); }

    @BeforeEach
    void reset() {
        ZHttpClient.setBaseUrl(server.url());
        // Tests log in and change the base URL, so every test starts from no session and the
        // server's address.
        api.logout();
    }

    @Test
    void registerLogsInAndRefusesTakenName() {
        // Registration also logs in, which is why a token comes back. A second registration under
        // the same name must return exactly the server's refusal text.
        ApiResponse<AuthService.LoginResult> r = api.register("reg1", "pw");
        assertTrue(r.isSuccess(), r.getError());
        assertNotNull(r.getData().getToken());
        assertEquals("Это имя пользователя уже занято", api.register("reg1", "pw").getError());
    }

    @Test
    void loginSavesSessionWithoutPass() throws Exception {
        // Registering logs in, so a logout first makes the login below a real one.
        api.register("log1", "pw");
        api.logout();
        assertEquals("Неверный логин или пароль", api.login("log1", "bad").getError());
        assertTrue(api.login("log1", "pw").isSuccess());
        // A newly registered account has no pass.
        assertFalse(AuthManager.hasActivePass());
        JSONObject saved = new JSONObject(Files.readString(AUTH));
        assertEquals("log1", saved.getString("username"));
        assertEquals(AuthManager.getUuid(), saved.getString("uuid"));
        // The saved file records the name, a uuid matching the session and role 0.
        assertEquals(0, saved.getInt("role"));
    }

    @Test
    void savedSessionRestoredRefusedOrKeptOffline() throws Exception {
        api.register("ses1", "pw");
        // Given after login, so only the session check below can learn of it.
        server.grantPass("ses1");
        // pass state comes from the server's /auth/me
        ApiResponse<AuthService.SessionInfo> s = api.checkSession();
        assertTrue(s.isSuccess(), s.getError());
        assertTrue(s.getData().isPassActive());
        // unreachable server: saved session kept, no pass
        ZHttpClient.setBaseUrl("http://127.0.0.1:1");
        s = api.checkSession();
        assertEquals("ses1", s.getData().getUsername());
        assertFalse(s.getData().isPassActive());
        // refused token: session and file dropped
        ZHttpClient.setBaseUrl(server.url());
        // Swaps the saved token in the file, so the next check sends one the server refuses.
        Files.writeString(AUTH, Files.readString(AUTH).replace(AuthManager.getAccessToken(), "forged"));
        assertFalse(api.checkSession().isSuccess());
        assertFalse(Files.exists(AUTH));
        assertFalse(api.isLoggedIn());
    }

    @Test
    void settingsSavedAndReadBackThroughPage() throws Exception {
        // The settings are checked two ways: maxMemory, locale and systemBasedJvm through GET, and
        // windowWidth and completedOnboardBlocks in config.json on disk.
        String body = "{\"maxMemory\":3072,\"windowWidth\":1000,\"locale\":\"en\",\"systemBasedJvm\":true,\"completedOnboardBlocks\":\"a,b\"}";
        Page.send("/api/settings", body);
        JSONObject data = Page.call("/api/settings", null).getJSONObject("data");
        assertEquals(3072, data.getInt("maxMemory"));
        assertEquals("en", data.getString("locale"));
        assertTrue(data.getBoolean("systemBasedJvm"));
        JSONObject file = new JSONObject(Files.readString(Paths.get(System.getProperty("user.home"), ".zernmc", "config.json")));
        assertEquals(1000, file.getInt("windowWidth"));
        assertEquals("a,b", file.getString("completedOnboardBlocks"));

        // another site's page open in the user's browser is refused; the launcher's own page is not
        assertEquals(403, Page.send("/api/settings", "{\"maxMemory\":1024}", "Origin", "http://example.com").statusCode());
        // Still 3072, so the refused request changed nothing.
        assertEquals(3072, Page.call("/api/settings", null).getJSONObject("data").getInt("maxMemory"));
        // The page's own origin, with its address written as localhost, must still be accepted.
        String own = Page.start().replace("127.0.0.1", "localhost");
        assertEquals(200, Page.send("/api/settings", "{\"maxMemory\":2048}", "Origin", own).statusCode());
        assertEquals(2048, Page.call("/api/settings", null).getJSONObject("data").getInt("maxMemory"));
    }

    @Test
    void downloadFailsOverToRegisteredBase(@TempDir Path dir) throws Exception {
        // Trace: the URL starts with the unreachable base plus "/", so the server's URL plus
        // "/launcher/version" is added as a second try. The first attempt fails to connect, and
        // the second answers 200 and is moved into target. The proxy base stays registered for the
        // rest of the run.
        ZHttpClient.setBaseUrl("http://127.0.0.1:1");
        ZHttpClient.registerProxyBase(server.url());
        Path target = dir.resolve("v.txt");
        ZHttpClient.downloadFileWithSmartProxy("http://127.0.0.1:1/launcher/version", target);
        assertEquals("1.0.0", new JSONObject(Files.readString(target)).getString("version"));
    }
}
