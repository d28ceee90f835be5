package me.solvirel.zernmc.launcher.ui.jfx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.json.JSONObject;

import me.solvirel.zernmc.launcher.minecraft.Instance;
import me.solvirel.zernmc.launcher.minecraft.InstanceManager;
import me.solvirel.zernmc.launcher.utils.ZHttpClient;
import me.solvirel.zernmc.stubs.LauncherServer;

/** The page's side for tests: JFXLauncher's local HTTP server, started as the window starts it. */
public final class Page {

    private static final HttpClient http = HttpClient.newHttpClient();
    /**
     * null until the first start. The page's server then runs for the rest of the JVM and is
     * shared by every test class.
     */
    private static String base;

    private Page() { }

    /** Starts the server once (its private startServer) and returns its URL. */
    public static String start() throws Exception {
        if (base == null) {
            // startServer is private, so it is called through reflection on a fresh JFXLauncher.
            Method m = JFXLauncher.class.getDeclaredMethod("startServer");
            m.setAccessible(true);
            m.invoke(new JFXLauncher());
            // PORT is static, so getInt takes null.
            Field port = JFXLauncher.class.getDeclaredField("PORT");
            port.setAccessible(true);
            base = "http://127.0.0.1:" + port.getInt(null);
        }
        return base;
    }

    /** Starts a stand-in launcher server, points the launcher at it, clears the instances and starts the page's server. */
    public static LauncherServer startWithServer(Path release) throws Exception {
        LauncherServer server = LauncherServer.start(0, release, "1.0.0");
        System.setProperty("launcher.server", server.url());
        ZHttpClient.setBaseUrl(server.url());
        // Removes every instance from the instances folder, so a test class starts with none.
        for (Instance i : InstanceManager.getAllInstances()) InstanceManager.deleteInstance(i.getName());
        start();
        return server;
    }

    /** GET path, or POST it with body's text when body is given; headers as name, value pairs. */
    public static HttpResponse<String> send(String path, Object body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(start() + path));
        // headers must be an even count of name, value pairs; HttpRequest.Builder.headers throws
        // on an odd count.
        if (headers.length > 0) b.headers(headers);
        // A String or a JSONObject both work, since only toString is sent.
        if (body != null) b.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static JSONObject call(String path, Object body) throws Exception {
        // Throws JSONException when the response body is not a JSON object.
        return new JSONObject(send(path, body).body());
    }
}
