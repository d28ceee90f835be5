/*
 * Shows a window that runs the network diagnostics on a background worker and streams each text
 * line and rendered check into a read-only text area. The constructor only builds the layout and
 * wiring, and start must be called to launch the run. The worker stores the log path and client IP
 * in volatile fields, and the send button becomes usable only once it finishes. After that,
 * sendReport uploads the log through ReportSender on a second worker and reports the outcome in
 * the status label and a dialog.
 */
package me.solvirel.zernmc.launcher.diag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Dark-themed diagnostics window with a "send to Zern server" button.
 */
public final class DiagnosticsUI extends JFrame {
    private static final Color BG = new Color(0x15151A);
    private static final Color PANEL = new Color(0x1E1E24);
    private static final Color TEXT = new Color(0xE8E8EA);
    private static final Color ACCENT = new Color(0x5DADE2);

    private final Path baseDir;
    private final JTextArea output = new JTextArea();
    private final JButton sendButton = new JButton("Отправить на сервер");
    private final JLabel statusLabel = new JLabel("Запуск диагностики...");

    /**
     * Written by the diagnostics worker thread and read on the event thread, hence volatile; it
     * stays null until a run yields a log, which keeps sending disabled.
     */
    private volatile Path diagLog;
    private volatile String clientIp = "unknown";

    public DiagnosticsUI(Path baseDir) {
        this.baseDir = baseDir;
        setTitle("ZernMC — Диагностика сети");
        // Closing only disposes the frame; the window listener added in DiagMain turns that
        // dispose into a process exit.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(760, 560);
        setMinimumSize(new Dimension(600, 420));
        setLocationRelativeTo(null);
        getContentPane().setBackground(BG);
        ((JPanel) getContentPane()).setBorder(new EmptyBorder(16, 16, 16, 16));

        JLabel header = new JLabel("Проверка связи с серверами Zern");
        header.setFont(new Font("Segoe UI", Font.BOLD, 17));
        header.setForeground(ACCENT);
        header.setBorder(new EmptyBorder(0, 0, 10, 0));

        output.setEditable(false);
        output.setFont(new Font("Consolas", Font.PLAIN, 12));
        output.setBackground(PANEL);
        output.setForeground(TEXT);
        output.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JScrollPane scroll = new JScrollPane(output);
        scroll.setBorder(BorderFactory.createLineBorder(PANEL));

        statusLabel.setForeground(TEXT);
        statusLabel.setBorder(new EmptyBorder(8, 0, 0, 0));

        JButton openButton = new JButton("Открыть папку с логом");
        JButton closeButton = new JButton("Закрыть");
        // Stays disabled until the diagnostics worker's done sees a log path.
        sendButton.setEnabled(false);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(openButton);
        buttons.add(sendButton);
        buttons.add(closeButton);

        JPanel south = new JPanel(new BorderLayout());
        south.setOpaque(false);
        south.add(statusLabel, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        add(header, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        openButton.addActionListener(e -> openFolder());
        closeButton.addActionListener(e -> dispose());
        sendButton.addActionListener(e -> sendReport());
    }

    /** Run diagnostics in background and stream results into the text area. */
    public void start() {
        SwingWorker<Void, String> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() {
                // publish may be called from this background thread; Swing batches the strings and
                // hands them to process on the event thread, so no component is touched here.
                publish("— Сервер Zern недоступен, выполняем диагностику —");
                NetworkDiagnostics diag = new NetworkDiagnostics(baseDir,
                        line -> publish(line),
                        c -> publish(renderCheck(c)));
                // run blocks until the diagnostics complete, and the log path and client IP are
                // stored before the final line so done can read them.
                diagLog = diag.run();
                clientIp = diag.getClientIp();
                publish("Диагностика завершена. Лог: " + (diagLog != null ? diagLog.toAbsolutePath() : "n/a"));
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String line : chunks) {
                    appendLine(line);
                }
            }

            @Override
            protected void done() {
                // done runs on the event thread even if doInBackground threw; in that case diagLog
                // stays null and the button stays disabled.
                sendButton.setEnabled(diagLog != null);
                statusLabel.setText("Готово. Можете отправить лог на сервер или сохранить его.");
            }
        };
        worker.execute();
    }

    /**
     * Uses the same format as DiagCheck.renderLine but without its two-space indent; any status
     * other than OK or FAIL shows as SKIP, and a negative latency is left out. Example: category
     * TCP, name 443, status OK, 35 ms and an empty detail give "[OK]   TCP / 443 (35 ms)", with
     * the padded prefix lining up with "[FAIL] ".
     */
    private static String renderCheck(DiagCheck c) {
        String prefix = switch (c.status()) {
            case "OK" -> "[OK]  ";
            case "FAIL" -> "[FAIL]";
            default -> "[SKIP]";
        };
        StringBuilder sb = new StringBuilder(prefix).append(' ').append(c.category()).append(" / ").append(c.name());
        if (c.latencyMs() >= 0) {
            sb.append(" (").append(c.latencyMs()).append(" ms)");
        }
        if (c.detail() != null && !c.detail().isEmpty()) {
            sb.append(" -> ").append(c.detail());
        }
        return sb.toString();
    }

    /**
     * Called only from process, so it runs on the event thread; it adds a newline only when one is
     * missing and moves the caret to the end so the view scrolls to the newest line.
     */
    private void appendLine(String line) {
        output.append(line);
        if (!line.endsWith("\n")) {
            output.append("\n");
        }
        output.setCaretPosition(output.getDocument().getLength());
    }

    private void openFolder() {
        try {
            // Before a log exists this falls back to the base folder, and a log path with no
            // parent gives null and shows the not-created message. If Desktop is unsupported or
            // open fails, the catch shows the error in a dialog.
            Path dir = diagLog != null ? diagLog.getParent() : baseDir;
            if (dir != null && Files.exists(dir)) {
                Desktop.getDesktop().open(dir.toFile());
            } else {
                JOptionPane.showMessageDialog(this, "Папка ещё не создана.");
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Не удалось открыть папку: " + e.getMessage());
        }
    }

    private void sendReport() {
        if (diagLog == null) {
            return;
        }
        // Disabling the button while the upload runs prevents a second concurrent send; done
        // re-enables it whatever the outcome.
        sendButton.setEnabled(false);
        statusLabel.setText("Отправка отчёта на сервер...");
        SwingWorker<ReportSender.SendResult, Void> worker = new SwingWorker<>() {
            @Override
            protected ReportSender.SendResult doInBackground() throws Exception {
                return ReportSender.send(diagLog, clientIp);
            }

            @Override
            protected void done() {
                sendButton.setEnabled(true);
                try {
                    // get rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, which the catch shows in the status label without a
                    // dialog.
                    ReportSender.SendResult r = get();
                    if (r.ok()) {
                        statusLabel.setText("Отчёт отправлен: " + r.endpoint());
                        JOptionPane.showMessageDialog(DiagnosticsUI.this,
                                "Отчёт успешно отправлен на сервер Zern.",
                                "Отправлено", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        statusLabel.setText("Не удалось отправить отчёт.");
                        // The failure dialog includes the absolute log path so the user can send
                        // the file by hand.
                        JOptionPane.showMessageDialog(DiagnosticsUI.this,
                                "Не удалось отправить отчёт на сервер.\n"
                                        + "Сохраните лог и отправьте его вручную:\n"
                                        + diagLog.toAbsolutePath()
                                        + "\n\nОшибка: " + r.detail(),
                                "Ошибка отправки",
                                JOptionPane.WARNING_MESSAGE);
                    }
                } catch (Exception e) {
                    statusLabel.setText("Ошибка отправки: " + e.getMessage());
                }
            }
        };
        worker.execute();
    }
}
