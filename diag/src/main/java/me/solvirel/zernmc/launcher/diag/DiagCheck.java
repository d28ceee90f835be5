package me.solvirel.zernmc.launcher.diag;

/**
 * One line of the diagnostics report: a named step (category) with a status,
 * detail text and optional latency.
 */
public record DiagCheck(
        String category,
        String name,
        String status,
        String detail,
        long latencyMs
) {
    /**
     * Only the exact, case-sensitive string "OK" counts as success; any other status, including
     * null, is not ok.
     */
    public boolean ok() {
        return "OK".equals(status);
    }

    public String renderLine() {
        StringBuilder sb = new StringBuilder();
        // Any status other than "OK" or "FAIL", null included, is rendered as SKIP.
        if ("OK".equals(status)) {
            sb.append("  [OK]  ");
        } else if ("FAIL".equals(status)) {
            sb.append("  [FAIL]");
        } else {
            sb.append("  [SKIP]");
        }
        sb.append(' ').append(category).append(" / ").append(name);
        // A negative latency means no measurement, so the timing part is omitted; zero is still
        // printed.
        if (latencyMs >= 0) {
            sb.append(" (").append(latencyMs).append(" ms)");
        }
        if (detail != null && !detail.isEmpty()) {
            sb.append(" -> ").append(detail);
        }
        return sb.toString();
    }
}
