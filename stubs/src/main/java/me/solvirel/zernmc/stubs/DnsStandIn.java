package me.solvirel.zernmc.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the public DNS the diagnostics ask: the DNS-over-HTTPS JSON answers of dns.google
 * (/resolve) and cloudflare-dns.com (/dns-query, Accept application/dns-json), and a plain UDP
 * DNS server. Both answer an A record 127.0.0.1 for each name in {@link StandIns#HOSTS} and
 * NXDOMAIN for any other name.
 */
public final class DnsStandIn {
    private DnsStandIn() {}

    private static boolean known(String name) {
        String n = name.toLowerCase();
        return StandIns.HOSTS.contains(n.endsWith(".") ? n.substring(0, n.length() - 1) : n);
    }

    /** DoH JSON: GET /resolve?name=&type= (Google) or /dns-query?name=&type= (Cloudflare). */
    public static HttpHandler doh() {
        return ex -> {
            String path = ex.getRequestURI().getPath();
            boolean cloudflare = path.equals("/dns-query");
            String accept = ex.getRequestHeaders().getFirst("Accept");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String name = q.get("name");
            if (!(path.equals("/resolve") || cloudflare && accept != null && accept.contains("application/dns-json"))
                    || name == null || name.isEmpty()) {
                send(ex, 400, "text/plain", "bad request");
                return;
            }
            String type = q.getOrDefault("type", "A");
            // A type given by name other than A, such as AAAA, becomes -1 in the Question here,
            // where dns.google gives that type's number.
            int typeNum = type.equalsIgnoreCase("A") ? 1 : type.matches("\\d+") ? Integer.parseInt(type) : -1;
            boolean found = known(name);
            JSONObject json = new JSONObject()
                    .put("Status", found ? 0 : 3)
                    .put("Question", new JSONArray().put(new JSONObject().put("name", name).put("type", typeNum)));
            if (found && typeNum == 1) {
                json.put("Answer", new JSONArray().put(new JSONObject()
                        .put("name", name).put("type", 1).put("TTL", 60).put("data", "127.0.0.1")));
            }
            send(ex, 200, cloudflare ? "application/dns-json" : "application/json", json.toString());
        };
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (var out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** UDP DNS on 127.0.0.1:port, answered on a daemon thread. */
    public static void startUdp(int port) {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    byte[] reply = answer(buf, p.getLength());
                    if (reply != null) socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (Exception ignored) {}
            }
        }, "dns-udp");
        t.setDaemon(true);
        t.start();
    }

    /** Reply to a query holding one question; null when the packet is not one. */
    static byte[] answer(byte[] q, int len) {
        if (len < 12 || (q[2] & 0x80) != 0 || ((q[4] << 8) | (q[5] & 0xff)) != 1) return null;
        StringBuilder name = new StringBuilder();
        int i = 12;
        while (i < len && q[i] != 0) {
            int l = q[i] & 0xff;
            if (l > 63 || i + 1 + l > len) return null;
            name.append(new String(q, i + 1, l, StandardCharsets.US_ASCII)).append('.');
            i += 1 + l;
        }
        int qEnd = i + 5;                       // zero byte, type, class
        if (qEnd > len) return null;
        int qtype = ((q[i + 1] & 0xff) << 8) | (q[i + 2] & 0xff);
        boolean found = known(name.toString());
        boolean withA = found && qtype == 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q[0]);
        out.write(q[1]);
        out.write(0x84 | (q[2] & 0x79));        // response, opcode, authoritative, recursion desired
        out.write(0x80 | (found ? 0 : 3));      // recursion available, NOERROR or NXDOMAIN
        out.writeBytes(new byte[] {0, 1, 0, (byte) (withA ? 1 : 0), 0, 0, 0, 0});
        out.write(q, 12, qEnd - 12);
        if (withA) out.writeBytes(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1});
        return out.toByteArray();
    }
}
