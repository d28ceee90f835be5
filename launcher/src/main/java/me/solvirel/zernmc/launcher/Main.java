package me.solvirel.zernmc.launcher;

import java.util.Arrays;

import me.solvirel.zernmc.launcher.ui.cli.CLILauncher;
import me.solvirel.zernmc.launcher.ui.jfx.JFXLauncher;

/**
 * The launcher jar's start: --cli for the console launcher, else the JavaFX one (--jfx);
 * --offline (added by the bootstrap when the server is down) sets zernmc.offline.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // The property is set before either launcher starts, so both run in offline mode; the full
        // argument list, --offline included, is still passed on.
        if (Arrays.asList(args).contains("--offline")) System.setProperty("zernmc.offline", "true");
        if (Arrays.asList(args).contains("--cli")) CLILauncher.main(args);
        else JFXLauncher.main(args);
    }
}
