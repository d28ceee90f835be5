package me.solvirel.zernmc.launcher.diag;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Low-level connectivity probes used by the diagnostics runner.
 *
 * <ul>
 *   <li>{@link #tcpConnect(String, int, int)} — raw TCP connect,</li>
 *   <li>{@link #httpGet(String, int)} — HTTP GET returning the status code and body.</li>
 * </ul>
 */
public final class NetProbe {
    private NetProbe() {}

    /** Result of a TCP port probe. */
    public record TcpResult(boolean ok, long latencyMs, String detail) {}

    /** Result of an HTTP GET probe. */
    public record HttpResult(boolean ok, int status, long latencyMs, String bodySnippet, String detail) {}

    /** Try to open a plain TCP connection to host:port within the timeout. */
    public static TcpResult tcpConnect(String host, int port, int timeoutMs) {
        // Latency is measured even on failure, so a timeout shows up as a duration close to
        // timeoutMs.
        long t0 = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return new TcpResult(true, System.currentTimeMillis() - t0, host + ":" + port);
        } catch (Exception e) {
            return new TcpResult(false, System.currentTimeMillis() - t0,
                    host + ":" + port + " -> " + e.getMessage());
        }
    }

    /** Perform an HTTP GET and return the status code plus a short body preview. */
    public static HttpResult httpGet(String url, int timeoutMs) {
        long t0 = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestProperty("User-Agent", "ZernMC-Diag/1.0");
            // Redirects are not followed, so a 3xx from this host is counted as ok and reported
            // with its own status.
            conn.setInstanceFollowRedirects(false);

            int status = conn.getResponseCode();
            // For status 400 and above the body comes from the error stream, which may be null
            // when there is no body.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String snippet = "";
            if (in != null) {
                byte[] bytes = in.readAllBytes();
                String body = new String(bytes, StandardCharsets.UTF_8).trim();
                // The preview keeps the first 200 characters of the trimmed body and appends
                // "..."; for example, a 350-character body becomes 200 characters plus "...".
                snippet = body.length() > 200 ? body.substring(0, 200) + "..." : body;
            }
            boolean ok = status >= 200 && status < 400;
            return new HttpResult(ok, status, System.currentTimeMillis() - t0, snippet, "HTTP " + status);
        } catch (Exception e) {
            // Status 0 marks a failure before any HTTP response was received, such as a connection
            // refusal or timeout.
            return new HttpResult(false, 0, System.currentTimeMillis() - t0, "",
                    e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
