package me.solvirel.zernmc.stubs.game;

/**
 * Stand-in for forge's client main class, packed alone into the stand-in fmlloader jar the forge installer writes.
 * Runs the stand-in game's printing code (the game jar is on the class path, as with the real loader).
 */
public class ForgeMain {

    public static void main(String[] args) {
        // Unlike forge's real main class, this loads no mods.
        GameMain.run("forge", ForgeMain.class.getName(), args);
    }
}
