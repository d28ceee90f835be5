package me.solvirel.zernmc.stubs.game;

/**
 * Stand-in for neoforge's client main class, packed alone into the stand-in fmlloader jar the neoforge installer writes.
 * Runs the stand-in game's printing code (the game jar is on the class path, as with the real loader).
 */
public class NeoForgeMain {

    public static void main(String[] args) {
        // Unlike neoforge's real main class, this loads no mods.
        GameMain.run("neoforge", NeoForgeMain.class.getName(), args);
    }
}
