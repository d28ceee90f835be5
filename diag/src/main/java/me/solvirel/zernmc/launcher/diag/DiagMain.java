/*
 * Runs the network diagnostics either in the terminal or in a window, depending on the
 * command-line flags. Both paths first resolve the working folder from --dir. The terminal path
 * runs NetworkDiagnostics on the calling thread, offers to upload the log through ReportSender and
 * exits with a status code. The windowed path builds a DiagnosticsUI on the Swing event thread and
 * ends the process when that window closes.
 */
package me.solvirel.zernmc.launcher.diag;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Entry point for the diagnostics tool. Runs the network diagnostic and opens the
 * GUI, or runs through the terminal when launched with --cli.
 */
public final class DiagMain {

    public static void main(String[] args) {
        List<String> argList = Arrays.asList(args);
        // The flag is matched anywhere in the argument list, so "--dir x --cli" also selects
        // terminal mode.
        boolean cliMode = argList.contains("--cli");
        Path baseDir = baseDirFromArgs(argList);

        if (cliMode) {
            runCli(baseDir);
            return;
        }

        // The look and feel is set before the window is built so its components pick it up, and
        // start is called only after setVisible so output streams into a visible window.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
                // fall back to default LAF
            }
            DiagnosticsUI ui = new DiagnosticsUI(baseDir);
            ui.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    System.exit(0);
                }
            });
            ui.setVisible(true);
            ui.start();
        });
    }

    /**
     * With args [--dir, logs], idx is 0 and 1 < 2, giving <cwd>/logs; a trailing --dir with no
     * value falls back to the working directory.
     */
    private static Path baseDirFromArgs(List<String> args) {
        int idx = args.indexOf("--dir");
        if (idx >= 0 && idx + 1 < args.size()) {
            return Path.of(args.get(idx + 1)).toAbsolutePath();
        }
        return Path.of("").toAbsolutePath();
    }

    private static void runCli(Path baseDir) {
        // No per-check callback is passed, so only the text lines sent to System.out::println
        // reach the terminal.
        NetworkDiagnostics diag = new NetworkDiagnostics(baseDir, System.out::println, null);
        Path log = diag.run();
        System.out.println("Diagnostics log: " + (log != null ? log.toAbsolutePath() : "n/a"));
        System.out.println("Client IP: " + diag.getClientIp());

        if (log != null) {
            System.out.print("Send report to the Zern server? [y/N]: ");
            System.out.flush();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line = reader.readLine();
                // Only y or yes in any letter case sends the report; an empty line or end of input
                // (null) skips the upload.
                if (line != null && (line.equalsIgnoreCase("y") || line.equalsIgnoreCase("yes"))) {
                    ReportSender.SendResult r = ReportSender.send(log, diag.getClientIp());
                    System.out.println("Send result: " + (r.ok() ? "OK via " + r.endpoint() : "FAILED (" + r.detail() + ")"));
                }
            } catch (Exception e) {
                System.out.println("Send skipped: " + e.getMessage());
            }
        }

        // The exit code is 1 when any check in category HTTP failed; failures in other categories
        // still exit with 0.
        int exitCode = 0;
        for (DiagCheck c : diag.getChecks()) {
            if ("FAIL".equals(c.status()) && c.category().equals("HTTP")) {
                exitCode = 1;
            }
        }
        System.exit(exitCode);
    }
}
