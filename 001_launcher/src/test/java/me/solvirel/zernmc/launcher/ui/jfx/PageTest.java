package me.solvirel.zernmc.launcher.ui.jfx;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/** Issue 5: the GUI's HTTP server serves the page, and the page names every /api/ path it registers. */
class PageTest {

    @Test
    void pageIsServedAndNamesEveryApiPath() throws Exception {
        Field port = JFXLauncher.class.getDeclaredField("PORT");
        port.setAccessible(true);
        try (ServerSocket free = new ServerSocket(0)) { port.setInt(null, free.getLocalPort()); }
        JFXLauncher launcher = new JFXLauncher();
        Method startServer = JFXLauncher.class.getDeclaredMethod("startServer");
        startServer.setAccessible(true);
        startServer.invoke(launcher);
        Field field = JFXLauncher.class.getDeclaredField("server");
        field.setAccessible(true);
        HttpServer server = (HttpServer) field.get(launcher);
        try {
            HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                    "http://127.0.0.1:" + port.getInt(null) + "/assets/ui/index.html")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            assertFalse(page.body().contains("__LAUNCHER_VERSION__"));

            String source = Files.readString(Paths.get("src/main/java/me/solvirel/zernmc/launcher/ui/jfx/JFXLauncher.java"));
            Matcher context = Pattern.compile("createContext\\(\"(/api/[^\"]*)\"").matcher(source);
            int paths = 0;
            for (; context.find(); paths++) assertTrue(page.body().contains(context.group(1)), context.group(1));
            assertTrue(paths > 40, "paths parsed: " + paths);
        } finally {
            server.stop(0);
        }
    }
}
