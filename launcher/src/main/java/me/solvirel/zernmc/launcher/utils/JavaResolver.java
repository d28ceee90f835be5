package me.solvirel.zernmc.launcher.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves which {@code java} executable to use for launching Minecraft.
 *
 * <p>Resolution order:
 * <ol>
 *   <li>{@code java.home} (the JRE running this launcher).</li>
 *   <li>A bundled JRE at {@code lib/jre21/bin/} relative to the working directory.</li>
 *   <li>A JRE at {@code jre21/bin/} relative to the working directory.</li>
 *   <li>Plain "java" (PATH-dependent, last resort).</li>
 * </ol>
 */
public final class JavaResolver {

    private JavaResolver() { }

    /** Returns the path of the java executable to use, or its bare file name as a last resort. */
    public static String getJavaExecutable() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Any os.name containing "win", matched in lower case, selects the .exe name.
        String javaExe = os.contains("win") ? "java.exe" : "java";

        // 1. java.home (the JRE running the launcher)
        Path fromHome = Paths.get(System.getProperty("java.home"), "bin", javaExe);
        if (Files.exists(fromHome)) return fromHome.toAbsolutePath().toString();

        // 2. bundled JRE under lib/ in the working directory
        Path bundled = Paths.get("").toAbsolutePath()
                .resolve("lib").resolve("jre21").resolve("bin").resolve(javaExe);
        if (Files.exists(bundled)) return bundled.toString();

        // 3. jre21 directly in the working directory
        Path devJre = Paths.get("").toAbsolutePath()
                .resolve("jre21").resolve("bin").resolve(javaExe);
        if (Files.exists(devJre)) return devJre.toString();

        // 4. fallback: system PATH
        return javaExe;
    }
}
