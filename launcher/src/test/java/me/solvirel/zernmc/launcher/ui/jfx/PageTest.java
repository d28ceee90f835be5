/*
 * Checks the page's HTTP server from outside. The index must be served with its version
 * placeholder replaced, and it must name every /api/ path JFXLauncher registers. Static files must
 * come back byte for byte with their type, and open-url must refuse non-web links.
 */
package me.solvirel.zernmc.launcher.ui.jfx;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The GUI's HTTP server serves the page, and the page names every /api/ path it registers. */
class PageTest {

    @Test
    void pageIsServedAndNamesEveryApiPath() throws Exception {
        HttpResponse<String> page = Page.send("/assets/ui/index.html", null);
        assertEquals(200, page.statusCode());
        assertFalse(page.body().contains("__LAUNCHER_VERSION__"));

        // The source is read relative to the working directory, so this test must run from the
        // launcher module; every createContext literal starting with /api/ must occur in the page.
        String source = Files.readString(Paths.get("src/main/java/me/solvirel/zernmc/launcher/ui/jfx/JFXLauncher.java"));
        Matcher context = Pattern.compile("createContext\\(\"(/api/[^\"]*)\"").matcher(source);
        int paths = 0;
        for (; context.find(); paths++) assertTrue(page.body().contains(context.group(1)), context.group(1));
        // Requiring more than 40 matches keeps a regex that stopped matching from passing with
        // nothing checked.
        assertTrue(paths > 40, "paths parsed: " + paths);
    }

    @Test
    void imageServedAsStored() throws Exception {
        Path png = Paths.get("assets/ui/t.png");
        // The CR, LF and 0xff bytes would change under any text decoding or newline conversion.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', (byte) 0xff};
        Files.createDirectories(png.getParent());
        Files.write(png, bytes);
        try {
            HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create(Page.start() + "/assets/ui/t.png")).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals("image/png", r.headers().firstValue("Content-Type").orElse(""));
            assertArrayEquals(bytes, r.body());
        } finally {
            // Reverse order deletes files before their directories; the whole assets tree is
            // removed, not only the test image.
            Files.walk(Paths.get("assets")).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    void openUrlOpensWebLinksOnly() throws Exception {
        JSONObject r = Page.call("/api/open-url", new JSONObject().put("url", "file:///tmp/page.html"));
        assertFalse(r.getBoolean("success"), r.toString());
    }
}
