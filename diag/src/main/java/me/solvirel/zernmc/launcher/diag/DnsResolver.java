/*
 * Resolves a host name to a de-duplicated list of address strings by one of four independent
 * routes: the JVM resolver, Google or Cloudflare DNS-over-HTTPS, or a direct UDP query to a chosen
 * server. Each method is stateless, keeps the order in which addresses were first seen, and turns
 * every failure into an empty list. As a result, callers cannot tell an unreachable resolver from
 * a name with no A records. The two DoH methods share doGet for the request and parse the same
 * JSON Answer layout.
 */
package me.solvirel.zernmc.launcher.diag;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * DNS resolution via three methods:
 *
 * <ul>
 *   <li>system resolver — {@link InetAddress#getAllByName(String)},</li>
 *   <li>DNS-over-HTTPS via Google (JSON) and Cloudflare (application/dns-json),</li>
 *   <li>plain UDP A-record queries to {@link DiagConstants#DNS_PROVIDERS} using dnsjava.</li>
 * </ul>
 *
 * A-records only are resolved.
 */
public final class DnsResolver {
    private DnsResolver() {}

    /** System DNS resolution. */
    public static List<String> resolveSystem(String host) {
        try {
            // getAllByName can return IPv6 as well as IPv4 addresses, so this list is not limited
            // to A records; an unknown host throws and yields an empty list.
            InetAddress[] addrs = InetAddress.getAllByName(host);
            List<String> ips = new ArrayList<>();
            for (InetAddress addr : addrs) {
                String ip = addr.getHostAddress();
                if (ip != null && !ips.contains(ip)) {
                    ips.add(ip);
                }
            }
            return ips;
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Google DNS-over-HTTPS ({@value DiagConstants#DOH_GOOGLE_URL}). */
    public static List<String> resolveDoHGoogle(String host) {
        try {
            String url = String.format(DiagConstants.DOH_GOOGLE_URL, host);
            String body = doGet(url, "application/json");
            JSONObject json = new JSONObject(body);
            // A response without an Answer array, as for a name that does not exist, yields an
            // empty list rather than an error.
            JSONArray answers = json.optJSONArray("Answer");
            if (answers == null) {
                return List.of();
            }
            List<String> ips = new ArrayList<>();
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.optJSONObject(i);
                if (answer == null) {
                    continue;
                }
                // optInt defaults a missing type to 0, so such entries are skipped along with
                // CNAME and other non-A answers; Type.A is dnsjava's constant for A records.
                if (answer.optInt("type", 0) != Type.A) {
                    continue; // only A records
                }
                String data = answer.optString("data", null);
                if (data != null && !ips.contains(data)) {
                    ips.add(data);
                }
            }
            return ips;
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Cloudflare DNS-over-HTTPS ({@value DiagConstants#DOH_CLOUDFLARE_URL}). */
    public static List<String> resolveDoHCloudflare(String host) {
        try {
            String url = String.format(DiagConstants.DOH_CLOUDFLARE_URL, host);
            // Parsing is the same as in resolveDoHGoogle; only the URL template and the Accept
            // value differ.
            String body = doGet(url, "application/dns-json");
            JSONObject json = new JSONObject(body);
            JSONArray answers = json.optJSONArray("Answer");
            if (answers == null) {
                return List.of();
            }
            List<String> ips = new ArrayList<>();
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.optJSONObject(i);
                if (answer == null) {
                    continue;
                }
                if (answer.optInt("type", 0) != Type.A) {
                    continue; // only A records
                }
                String data = answer.optString("data", null);
                if (data != null && !ips.contains(data)) {
                    ips.add(data);
                }
            }
            return ips;
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Plain UDP A-record query against an explicit public resolver IP via dnsjava. */
    public static List<String> resolveUdp(String providerIp, String host) {
        try {
            SimpleResolver resolver = new SimpleResolver(providerIp);
            resolver.setTimeout(Duration.ofSeconds(5));
            // The trailing dot makes the name absolute, so dnsjava queries it as given instead of
            // appending search domains.
            Lookup lookup = new Lookup(Name.fromString(host + "."), Type.A);
            lookup.setResolver(resolver);
            // Passing null keeps results out of dnsjava's shared default cache, so each provider
            // is actually queried rather than answered from an earlier lookup against another
            // provider.
            lookup.setCache(null);
            // run returns null when the lookup fails, times out or finds nothing, which maps to an
            // empty list; CNAME records in the answer are filtered out below by the ARecord check.
            org.xbill.DNS.Record[] records = lookup.run();
            if (records == null) {
                return List.of();
            }
            List<String> ips = new ArrayList<>();
            for (org.xbill.DNS.Record record : records) {
                if (record instanceof ARecord aRecord) {
                    String ip = aRecord.getAddress().getHostAddress();
                    if (ip != null && !ips.contains(ip)) {
                        ips.add(ip);
                    }
                }
            }
            return ips;
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Both DoH methods use this; an HTTP error status makes getInputStream throw, and the caller
     * turns that into an empty list. Connect and read each time out after 8000 ms, and the whole
     * body is decoded as UTF-8.
     */
    private static String doGet(String url, String accept) throws Exception {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(DiagConstants.CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(DiagConstants.READ_TIMEOUT_MS);
        conn.setRequestProperty("Accept", accept);
        conn.setRequestProperty("User-Agent", "ZernMC-Diag");
        conn.connect();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = in.readAllBytes();
            return new String(buf, StandardCharsets.UTF_8);
        }
    }
}
