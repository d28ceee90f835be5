package me.solvirel.zernmc.launcher.ui.jfx;

import java.lang.reflect.Method;

/**
 * Bridge between non-FX code and {@link JFXLauncher}.
 *
 * <p>The helpers mirror the public static helpers of {@link JFXLauncher} but
 * resolve them via reflection, so they degrade to no-ops if the class or the
 * method cannot be found at runtime. A method whose invocation fails is dropped
 * from the cache and looked up again on the next call.</p>
 */
public final class JFXBridge {

    /**
     * Only static helpers are offered, so instances are never needed.
     */
    private JFXBridge() { }

    private static final String JFX_CLASS = "me.solvirel.zernmc.launcher.ui.jfx.JFXLauncher";

    /* Cached method handles; a racing lookup just resolves the same method twice. */
    private static volatile Method setInstallProgressMethod;
    private static volatile Method setInstallStageMethod;
    private static volatile Method appendGameLogMethod;
    private static volatile Method appendLauncherLogFromLoggerMethod;

    /**
     * Returns null when the class is absent or has no public method with this name and exact
     * parameter types; callers treat null as "skip silently".
     */
    private static Method method(String name, Class<?>... params) {
        Method m = null;
        try {
            Class<?> clazz = Class.forName(JFX_CLASS);
            m = clazz.getMethod(name, params);
        } catch (Throwable ignored) {
            // Class or method not available; intentionally silent.
        }
        return m;
    }

    public static void appendGameLog(String msg) {
        // A null handle triggers a fresh lookup on every call, so a missing method costs one
        // Class.forName per log line.
        if (appendGameLogMethod == null) appendGameLogMethod = method("appendGameLog", String.class);
        if (appendGameLogMethod == null) return;
        // The target is static, so the receiver passed to invoke is null.
        try { appendGameLogMethod.invoke(null, msg); }
        catch (Throwable t) { appendGameLogMethod = null; }
    }

    public static void appendLauncherLogFromLogger(String msg) {
        if (appendLauncherLogFromLoggerMethod == null)
            appendLauncherLogFromLoggerMethod = method("appendLauncherLogFromLogger", String.class);
        if (appendLauncherLogFromLoggerMethod == null) return;
        try { appendLauncherLogFromLoggerMethod.invoke(null, msg); }
        catch (Throwable t) { appendLauncherLogFromLoggerMethod = null; }
    }

    public static void setInstallProgress(String label, int current, int total) {
        if (setInstallProgressMethod == null)
            setInstallProgressMethod = method("setInstallProgress", String.class, int.class, int.class);
        if (setInstallProgressMethod == null) return;
        // The int arguments are boxed by invoke and unboxed to match the int.class signature
        // resolved above.
        try { setInstallProgressMethod.invoke(null, label, current, total); }
        catch (Throwable t) { setInstallProgressMethod = null; }
    }

    public static void setInstallStage(String stageName, int stageIndex, int stageCount) {
        if (setInstallStageMethod == null)
            setInstallStageMethod = method("setInstallStage", String.class, int.class, int.class);
        if (setInstallStageMethod == null) return;
        try { setInstallStageMethod.invoke(null, stageName, stageIndex, stageCount); }
        catch (Throwable t) { setInstallStageMethod = null; }
    }
}
