package me.solvirel.zernmc.launcher.utils;

public final class Version {

    private Version() { }

    /**
     * The launcher jar's Implementation-Version (the value the bootstrap compares with the
     * server's); "0.0.0" when not run from the jar, as the bootstrap reports a jar without it.
     */
    public static String getCurrentVersion() {
        String v = Version.class.getPackage().getImplementationVersion();
        // A blank attribute counts as missing too.
        return v != null && !v.isBlank() ? v : "0.0.0";
    }
}
