package me.solvirel.zernmc.launcher.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import me.solvirel.zernmc.launcher.ui.jfx.JFXBridge;

/**
 * The launcher's log: timestamped lines with a level in logs/launcher.log of the working folder,
 * each also passed to the page's launcher log. Nothing goes to standard output, which the bootstrap
 * copies into its own log as it does the GUI child's standard error.
 */
public final class LauncherLogger {

    private LauncherLogger() { }

    /**
     * Fixed against the working folder when the class loads.
     */
    private static final Path LOG_FILE = Paths.get("logs", "launcher.log").toAbsolutePath();
    /**
     * The trailing space joins date and time, so a file line reads "[<date> <time>] [LEVEL] msg".
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd ");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    public static Path getLogFile() { return LOG_FILE; }

    public static void info(String msg) { write("INFO", msg, null); }
    public static void warn(String msg) { write("WARN", msg, null); }
    public static void debug(String msg) { write("DEBUG", msg, null); }
    public static void error(String msg) { write("ERROR", msg, null); }
    public static void error(String msg, Throwable t) { write("ERROR", msg, t); }

    private static void write(String level, String msg, Throwable t) {
        LocalDateTime now = LocalDateTime.now();
        // The page's log shows the time only, as JFXLauncher's own lines do; the file the date too
        String line = "[" + now.format(TIME) + "] [" + level + "] " + msg;
        // substring(1) drops the page line's leading "[", which is placed before the date instead.
        String text = "[" + now.format(DATE) + line.substring(1) + "\n";
        if (t != null) {
            StringWriter sw = new StringWriter();
            // The stack trace goes only to the file; the page gets the single line.
            t.printStackTrace(new PrintWriter(sw));
            text += sw;
        }
        // One lock for all threads, so whole entries never interleave in the file.
        synchronized (LauncherLogger.class) {
            try {
                Files.createDirectories(LOG_FILE.getParent());
                // Opened and closed for every entry. A write failure is swallowed, so logging
                // never throws into its caller.
                Files.writeString(LOG_FILE, text, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception ignored) {}
        }
        // JFXLauncher puts its own [JFX] and [EXT] lines into the page's log before logging them
        // here, so only the other lines are passed on.
        if (!msg.startsWith("[JFX] ") && !msg.startsWith("[EXT] ")) JFXBridge.appendLauncherLogFromLogger(line);
    }
}
