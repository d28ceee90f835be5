/*
 * Wraps a string in an ANSI colour code and a reset, so the colour ends with the string.
 */
package me.solvirel.zernmc.launcher.utils;

/** ANSI colour wrappers for console lines. */
public final class ZAnsi {

    private ZAnsi() { }

    private static final String RESET = "\u001B[0m";

    public static String cyan(String s) { return "\u001B[36m" + s + RESET; }

    public static String brightRed(String s) { return "\u001B[91m" + s + RESET; }
}
