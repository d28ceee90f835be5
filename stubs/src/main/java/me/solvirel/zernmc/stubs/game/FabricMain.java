package me.solvirel.zernmc.stubs.game;

/**
 * Stand-in for fabric loader's client main class (KnotClient), packed alone into the stand-in fabric-loader jar.
 * Runs the stand-in game's printing code (the game jar is on the class path, as with the real loader).
 */
public class FabricMain {

    public static void main(String[] args) {
        // Unlike KnotClient, this loads no mods.
        GameMain.run("fabric", FabricMain.class.getName(), args);
    }
}
