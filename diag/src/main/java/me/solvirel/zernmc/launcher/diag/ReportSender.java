package me.solvirel.zernmc.launcher.diag;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Sends the diagnostic log to the server.
 *
 * Filename pattern: diag_{DATE}_{TIME}_{CLIENT_IP}.log (UTF-8 text body).
 * Primary target:   the API host, /diag/upload?name=NAME
 * Direct fallback:  the direct API IP, /diag/upload?name=NAME
 *
 * One POST, no offline queue, no retries beyond the second endpoint.
 */
public final class ReportSender {

    /**
     * ok is true only for a 2xx response; a reached endpoint with any other status still ends
     * send().
     */
    public record SendResult(boolean ok, String endpoint, String detail) {}

    private ReportSender() {}

    public static String buildFilename(String clientIp) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String ts = fmt.format(new Date());
        String ip = (clientIp == null || clientIp.isBlank()) ? "unknown" : clientIp;
        return "diag_" + ts + "_" + ip + ".log";
    }

    /**
     * POST the log file contents to the upload endpoint. Tries the API host first, then the
     * direct IP. Returns the HTTP status from the first endpoint that responds, or a failure
     * if neither could be reached.
     */
    public static SendResult send(Path logFile, String clientIp) throws IOException {
        // A read error throws IOException before any endpoint is tried. The file name's timestamp
        // is the send time, not the run time.
        String content = Files.readString(logFile, StandardCharsets.UTF_8);
        String name = buildFilename(clientIp);
        String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8);
        List<String> endpoints = List.of(
                DiagConstants.PRIMARY_API + DiagConstants.DIAG_UPLOAD_PATH + "?name=" + encoded,
                DiagConstants.DIRECT_API + DiagConstants.DIAG_UPLOAD_PATH + "?name=" + encoded
        );
        String lastDetail = null;
        // The first endpoint that returns any status ends the loop, even 4xx or 5xx. Only an
        // exception moves on to the next endpoint.
        for (String endpoint : endpoints) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) URI.create(endpoint).toURL().openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(DiagConstants.CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(DiagConstants.READ_TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                conn.setRequestProperty("User-Agent", "ZernMC-Diag/1.0");
                byte[] body = content.getBytes(StandardCharsets.UTF_8);
                // A fixed length sends the body in one streamed request with a Content-Length
                // header instead of buffering it.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                int status = conn.getResponseCode();
                boolean ok = status >= 200 && status < 300;
                String detail = "HTTP " + status;
                conn.disconnect();
                return new SendResult(ok, endpoint, detail);
            } catch (Exception e) {
                lastDetail = e.getMessage();
                if (conn != null) conn.disconnect();
            }
        }
        // When both endpoints fail, the result names the last endpoint and the last exception
        // message.
        return new SendResult(false, lastEndpointUsed(endpoints), lastDetail != null ? lastDetail : "all endpoints failed");
    }

    private static String lastEndpointUsed(List<String> endpoints) {
        return endpoints.get(endpoints.size() - 1);
    }
}
