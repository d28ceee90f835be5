package me.solvirel.zernmc.stubs.game;

import java.io.File;

/**
 * Stand-in for the game's client main class: packed alone into the stand-in game jar that
 * GameServers serves. Prints its arguments (the value after --accessToken masked), the natives
 * folder and the class path, then exits 0, so that launch, game log and exit code can be seen.
 */
public class GameMain {

    public static void main(String[] args) {
        run("game", GameMain.class.getName(), args);
    }

    /** Shared by the loader main classes, which run from their own jars with the game jar on the class path. */
    public static void run(String what, String mainClass, String[] args) {
        System.out.println("[stand-in " + what + "] started, main class " + mainClass + ", java " + System.getProperty("java.version"));
        for (int i = 0; i < args.length; i++) {
            boolean secret = i > 0 && "--accessToken".equals(args[i - 1]);
            System.out.println("[stand-in " + what + "] arg " + i + ": " + (secret ? "***" : args[i]));
        }
        System.out.println("[stand-in " + what + "] loader property: " + System.getProperty("standin.loader", "none"));
        String natives = System.getProperty("java.library.path", "");
        String[] nativeFiles = new File(natives).list();
        System.out.println("[stand-in " + what + "] natives " + natives + ": "
                + (nativeFiles == null ? "none" : String.join(", ", nativeFiles)));
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            System.out.println("[stand-in " + what + "] class path: " + new File(entry).getName());
        }
        System.out.println("[stand-in " + what + "] done, exiting with code 0");
        // The real client keeps running until the player quits; this exits at once.
        System.exit(0);
    }
}
