/*
 * Runs a fixed sequence of network checks (system and direct DNS lookups, TCP connects, HTTPS
 * version probes, then a public-IP lookup) and turns each outcome into a DiagCheck. Every result
 * goes through submit, which adds it to the check list and the text report and forwards it to a
 * listener. run clears that shared state, calls the phases in order, appends a status tally and a
 * JSON copy of all checks, and writes the report to diag.log under baseDir. The parallel DNS
 * workers only return checks; submit and the StringBuilder report are used solely on the thread
 * calling run.
 */
package me.solvirel.zernmc.launcher.diag;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Orchestrates the network diagnostics run: DNS resolution (system + direct DNS), TCP connect,
 * HTTP probes, and detection of the client's public IP via the server.
 *
 * Results are written to diag.log and emitted line-by-line via the optional listeners so
 * the GUI can stream check results live.
 */
public final class NetworkDiagnostics {

    private final Path baseDir;
    private final Consumer<String> onLine;
    private final Consumer<DiagCheck> onCheck;
    /**
     * Live list handed out by getChecks; run clears it first, so a caller holding it sees it empty
     * and then refilled during the next run.
     */
    private final List<DiagCheck> checks = new CopyOnWriteArrayList<>();
    private final StringBuilder report = new StringBuilder();
    /**
     * Stays "unknown" until determineClientIp finishes, and also when neither endpoint yields a
     * parseable address.
     */
    private String clientIp = "unknown";

    /**
     * Either listener may be null; submit and writeLog check before calling them.
     */
    public NetworkDiagnostics(Path baseDir, Consumer<String> onLine, Consumer<DiagCheck> onCheck) {
        this.baseDir = baseDir;
        this.onLine = onLine;
        this.onCheck = onCheck;
    }

    public List<DiagCheck> getChecks() { return checks; }

    public String getClientIp() { return clientIp; }

    /** Runs the full diagnostic suite and writes diag.log. Returns the log file path or null. */
    public Path run() {
        // Both the list and the report are reset so a second run on the same instance does not
        // accumulate earlier results.
        checks.clear();
        report.setLength(0);
        report.append("=== ZernMC Network Diagnostics Report ===\n");
        report.append("Timestamp: ").append(timestamp()).append('\n');
        report.append("Base dir: ").append(baseDir.toAbsolutePath()).append('\n');
        report.append("Zern server known IP(s): ").append(String.join(", ", DiagConstants.KNOWN_SERVER_IPS)).append('\n');
        report.append("Primary API: ").append(DiagConstants.PRIMARY_API).append('\n');
        report.append("Direct API: ").append(DiagConstants.DIRECT_API).append('\n');

        // Each phase appends its own section header, so report sections appear in exactly this
        // order, with the client IP last.
        runDnsChecks();
        runConnectivityChecks();
        runHttpChecks();

        // Client IP is determined last
        clientIp = determineClientIp();

        // Any status other than "OK" or "FAIL" counts as a skip; for example 5 OK, 2 FAIL and 1
        // other status prints "OK: 5, FAIL: 2, SKIP: 1".
        int ok = 0, fail = 0, skip = 0;
        for (DiagCheck c : checks) {
            switch (c.status()) {
                case "OK" -> ok++;
                case "FAIL" -> fail++;
                default -> skip++;
            }
        }
        report.append("=== Summary ===\n");
        report.append("OK: ").append(ok).append(", FAIL: ").append(fail).append(", SKIP: ").append(skip).append('\n');
        report.append("--- JSON ---\n");
        JSONObject json = new JSONObject();
        json.put("client_ip", clientIp);
        json.put("timestamp", timestamp());
        JSONObject jsonChecks = new JSONObject();
        for (DiagCheck c : checks) {
            JSONObject j = new JSONObject();
            j.put("status", c.status());
            j.put("detail", c.detail() == null ? "" : c.detail());
            j.put("latency_ms", c.latencyMs());
            // Keys join category and name with "/", and JSONObject.put replaces an existing key,
            // so two checks with the same category and name keep only the later one in the JSON.
            jsonChecks.put(c.category() + "/" + c.name(), j);
        }
        json.put("checks", jsonChecks);
        // Indents the JSON by two spaces per level for readability in the log.
        report.append(json.toString(2)).append('\n');

        return writeLog();
    }

    /**
     * Creates baseDir if it is missing; on an IOException the failure goes only to onLine and null
     * is returned, which run passes back to its caller.
     */
    private Path writeLog() {
        try {
            Files.createDirectories(baseDir);
            Path log = baseDir.resolve("diag.log");
            Files.writeString(log, report.toString(), StandardCharsets.UTF_8);
            if (onLine != null) onLine.accept("\nDiagnostic log written to: " + log.toAbsolutePath());
            return log;
        } catch (IOException e) {
            if (onLine != null) onLine.accept("Failed to write diag.log: " + e.getMessage());
            return null;
        }
    }

    // ---- DNS ----

    private void runDnsChecks() {
        report.append("\n=== DNS resolution ===\n");
        // System-resolver lookups run one host at a time on the calling thread, with no timeout of
        // their own.
        for (String host : DiagConstants.HOSTS) {
            report.append("Host: ").append(host).append('\n');

            // System (local DNS resolver)
            submit(resolveToCheck(host, "system", DnsResolver.resolveSystem(host)));
        }

        // Direct DNS (DoH Google, DoH Cloudflare and UDP per provider), run in parallel via futures
        // so each query can be bounded by a timeout.
        List<Callable<DiagCheck>> tasks = new ArrayList<>();
        // Kept index-aligned with tasks so a failed future at position i is labelled with that
        // task's source and host; note its "source/host" form differs from the "host / source"
        // names resolveToCheck builds.
        List<String> taskKeys = new ArrayList<>();
        for (String h : DiagConstants.HOSTS) {
            tasks.add(() -> resolveToCheck(h, "DoH Google", DnsResolver.resolveDoHGoogle(h)));
            taskKeys.add("DoH Google/" + h);
            tasks.add(() -> resolveToCheck(h, "DoH Cloudflare", DnsResolver.resolveDoHCloudflare(h)));
            taskKeys.add("DoH Cloudflare/" + h);
            for (String provider : DiagConstants.DNS_PROVIDERS.keySet()) {
                String providerIp = DiagConstants.DNS_PROVIDERS.get(provider);
                tasks.add(() -> resolveToCheck(h, "UDP " + provider, DnsResolver.resolveUdp(providerIp, h)));
                taskKeys.add("UDP " + provider + "/" + h);
            }
        }
        // Up to 8 worker threads; HOSTS must be non-empty, since a pool size of 0 makes
        // newFixedThreadPool throw. Daemon threads keep a hung query from holding the JVM open.
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.min(8, tasks.size()), r -> { Thread t = new Thread(r, "diag-dns"); t.setDaemon(true); return t; });
        try {
            List<Future<DiagCheck>> futures = new ArrayList<>();
            for (var t : tasks) futures.add(pool.submit(t));
            // Results are collected in submission order, so report order does not depend on which
            // query finishes first; each 20-second wait starts when its own get begins.
            for (int i = 0; i < futures.size(); i++) {
                String key = taskKeys.get(i);
                try {
                    DiagCheck c = futures.get(i).get(20, TimeUnit.SECONDS);
                    submit(c);
                } catch (Exception e) {
                    // A timeout, interruption or exception inside the task all become a FAIL with
                    // latency -1.
                    submit(new DiagCheck("DNS", key, "FAIL", "query error: " + e.getMessage(), -1));
                }
            }
        } finally {
            // Interrupts any task still running, such as one whose get timed out.
            pool.shutdownNow();
        }
    }

    /** Converts resolved IPs into a DiagCheck, marking OK if any resolved IP is a known server IP. */
    static DiagCheck resolveToCheck(String host, String source, List<String> ips) {
        // ips must be non-null; an empty list means the source returned nothing usable.
        if (ips.isEmpty()) {
            return new DiagCheck("DNS", host + " / " + source, "FAIL", "no A records", -1);
        }
        boolean matchesKnown = false;
        for (String ip : ips) {
            if (DiagConstants.KNOWN_SERVER_IPS.contains(ip)) { matchesKnown = true; break; }
        }
        // One match is enough: if any one of the resolved IPs is a known server IP, the check is
        // OK and lists all of them.
        if (matchesKnown) {
            return new DiagCheck("DNS", host + " / " + source, "OK", String.join(", ", ips), -1);
        } else {
            // Resolved only to IPs other than the known server IPs.
            String detail = "resolved to " + String.join(", ", ips)
                    + " (DIFFERENT from known " + String.join(", ", DiagConstants.KNOWN_SERVER_IPS) + ")";
            return new DiagCheck("DNS", host + " / " + source, "FAIL", detail, -1);
        }
    }

    // ---- Connectivity ----

    private void runConnectivityChecks() {
        report.append("\n=== Connectivity ===\n");
        // TCP connect to known server IPs
        for (String ip : DiagConstants.KNOWN_SERVER_IPS) {
            // Every known IP is tried on every configured port, e.g. 2 IPs and 3 ports give 6 TCP
            // checks.
            for (int port : DiagConstants.TCP_PORTS) {
                submit(tcpToCheck(ip, port));
            }
        }
        // Direct API IP and port
        submit(tcpToCheck(DiagConstants.DIRECT_HOST, DiagConstants.DIRECT_PORT));
        // Also check what the system resolves the API host to, if not a known IP
        for (String ip : DnsResolver.resolveSystem(DiagConstants.HOST_API)) {
            if (!DiagConstants.KNOWN_SERVER_IPS.contains(ip)) {
                submit(tcpToCheck(ip, 443));
            }
        }
    }

    private DiagCheck tcpToCheck(String host, int port) {
        NetProbe.TcpResult r = NetProbe.tcpConnect(host, port, DiagConstants.CONNECT_TIMEOUT_MS);
        return new DiagCheck("TCP", host + ":" + port, r.ok() ? "OK" : "FAIL", r.detail(), r.latencyMs());
    }

    // ---- HTTP ----

    private void runHttpChecks() {
        report.append("\n=== HTTP ===\n");
        for (String host : DiagConstants.HOSTS) {
            // One HTTPS version probe per host name, all through the hostname URL.
            submit(httpToCheck("https://" + host + DiagConstants.VERSION_PATH));
        }
        // Direct API without SNI
        submit(httpToCheck(DiagConstants.DIRECT_API + DiagConstants.VERSION_PATH));
    }

    private DiagCheck httpToCheck(String url) {
        NetProbe.HttpResult r = NetProbe.httpGet(url, DiagConstants.CONNECT_TIMEOUT_MS);
        // The body snippet is added only on success and only when non-empty.
        String detail = r.ok()
                ? r.detail() + (r.bodySnippet().isEmpty() ? "" : " body=" + r.bodySnippet())
                : r.detail();
        return new DiagCheck("HTTP", url, r.ok() ? "OK" : "FAIL", detail, r.latencyMs());
    }

    // ---- Client IP ----

    private String determineClientIp() {
        // The primary endpoint is tried only when the direct one failed or its body held no
        // parseable IP; either way exactly one INFO check is recorded.
        String ip = null;
        // Prefer the direct host (no SNI) first
        NetProbe.HttpResult direct = NetProbe.httpGet(
                DiagConstants.DIRECT_API + DiagConstants.CLIENT_IP_PATH, DiagConstants.CONNECT_TIMEOUT_MS);
        if (direct.ok()) {
            ip = parseIp(direct.bodySnippet());
        }
        if (ip == null) {
            NetProbe.HttpResult primary = NetProbe.httpGet(
                    DiagConstants.PRIMARY_API + DiagConstants.CLIENT_IP_PATH, DiagConstants.CONNECT_TIMEOUT_MS);
            if (primary.ok()) ip = parseIp(primary.bodySnippet());
        }
        String result = ip != null ? ip : "unknown";
        submit(new DiagCheck("INFO", "client public IP", ip != null ? "OK" : "FAIL",
                ip != null ? ip : "could not determine", -1));
        report.append("=== Client IP ===\nClient public IP: ").append(result).append('\n');
        return result;
    }

    /** Extracts the "ip" field from a JSON body like {"ip":"x.x.x.x"} without a JSON parser. */
    static String parseIp(String snippet) {
        if (snippet == null) return null;
        try {
            int start = snippet.indexOf("\"ip\"");
            if (start < 0) return null;
            int colon = snippet.indexOf(':', start);
            int q1 = snippet.indexOf('"', colon);
            int q2 = snippet.indexOf('"', q1 + 1);
            if (q1 < 0 || q2 < 0) return null;
            String ip = snippet.substring(q1 + 1, q2);
            // Only digits and dots are accepted, so an IPv6 address or any other text yields null.
            return ip.matches("[\\d.]+") ? ip : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Appends the check to both the list and the report before notifying the listener, so the
     * report already holds it when a listener sees it.
     */
    private void submit(DiagCheck c) {
        checks.add(c);
        report.append(c.renderLine()).append('\n');
        // A check listener shows the check itself; the line listener gets it only when there is none
        if (onCheck != null) onCheck.accept(c);
        else if (onLine != null) onLine.accept(c.renderLine());
    }

    private static String timestamp() {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; it formats in the
        // JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
