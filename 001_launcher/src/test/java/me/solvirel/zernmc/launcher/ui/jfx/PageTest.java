package me.solvirel.zernmc.launcher.ui.jfx;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.jupiter.api.Test;

/** Issue 5: the GUI's HTTP server serves the page, and the page names every /api/ path it registers. */
class PageTest {

    @Test
    void pageIsServedAndNamesEveryApiPath() throws Exception {
        HttpResponse<String> page = Page.send("/assets/ui/index.html", null);
        assertEquals(200, page.statusCode());
        assertFalse(page.body().contains("__LAUNCHER_VERSION__"));

        String source = Files.readString(Paths.get("src/main/java/me/solvirel/zernmc/launcher/ui/jfx/JFXLauncher.java"));
        Matcher context = Pattern.compile("createContext\\(\"(/api/[^\"]*)\"").matcher(source);
        int paths = 0;
        for (; context.find(); paths++) assertTrue(page.body().contains(context.group(1)), context.group(1));
        assertTrue(paths > 40, "paths parsed: " + paths);
    }
}
