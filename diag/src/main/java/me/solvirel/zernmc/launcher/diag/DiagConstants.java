package me.solvirel.zernmc.launcher.diag;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * All diagnostic endpoints and constants in one place.
 * The system property zernmc.diag.ip, when set, replaces every fixed IP address below.
 */
public final class DiagConstants {
    private DiagConstants() {}

    private static String ip(String fixed) { return System.getProperty("zernmc.diag.ip", fixed); }

    /** Sub-domains of the API, used for DNS checks. */
    public static final List<String> HOSTS = List.of(
            "api.launcher.example",
            "api.mirror-a.example", "api.mirror-b.example",
            "api.pl.launcher.example", "api.swe.launcher.example", "api.ru.launcher.example"
    );

    /** Primary host — first entry of HOSTS. */
    public static final String HOST_API = "api.launcher.example";

    /** Known server IPs. */
    public static final List<String> KNOWN_SERVER_IPS = Stream.of(
            "203.0.113.10", "203.0.113.11", "203.0.113.12", "203.0.113.13"
    ).map(DiagConstants::ip).distinct().toList();

    /** HTTPS endpoint (preferred). */
    public static final String PRIMARY_API = "https://api.launcher.example";

    /** Host (IP) of the direct HTTP endpoint. */
    public static final String DIRECT_HOST = ip("203.0.113.10");

    /** HTTP endpoint via direct IP. */
    public static final String DIRECT_API = "http://" + DIRECT_HOST + ":1582";

    /** Ports probed for the connection test. */
    public static final List<Integer> TCP_PORTS = List.of(443, 80);

    /** Port of the direct HTTP endpoint. */
    public static final int DIRECT_PORT = 1582;

    /**
     * Relative paths that are appended to PRIMARY_API or DIRECT_API.
     */
    public static final String VERSION_PATH = "/launcher/version";
    public static final String CLIENT_IP_PATH = "/launcher/ip";
    public static final String DIAG_UPLOAD_PATH = "/diag/upload";

    /** DNS-over-HTTPS providers (Google JSON API and Cloudflare application/dns-json). */
    public static final String DOH_GOOGLE_URL = "https://dns.google/resolve?name=%s&type=A";
    /**
     * Cloudflare serves JSON on this endpoint only when the request carries Accept
     * application/dns-json, which the caller sets.
     */
    public static final String DOH_CLOUDFLARE_URL = "https://cloudflare-dns.com/dns-query?name=%s&type=A";

    /** Public DNS providers used for plain UDP A-record resolution (name = display label). */
    public static final Map<String, String> DNS_PROVIDERS = Map.ofEntries(
            Map.entry("Google 8.8.8.8", ip("8.8.8.8")),
            Map.entry("Google 8.8.4.4", ip("8.8.4.4")),
            Map.entry("Cloudflare 1.1.1.1", ip("1.1.1.1")),
            Map.entry("Cloudflare 1.0.0.1", ip("1.0.0.1")),
            Map.entry("Yandex 77.88.8.8", ip("77.88.8.8")),
            Map.entry("Yandex 77.88.8.1", ip("77.88.8.1")),
            Map.entry("OpenDNS 208.67.222.222", ip("208.67.222.222")),
            Map.entry("Quad9 9.9.9.9", ip("9.9.9.9"))
    );

    /**
     * Used for both the connect and read phases, so one HTTP request can take up to about 16
     * seconds before failing.
     */
    public static final int CONNECT_TIMEOUT_MS = 8000;
    public static final int READ_TIMEOUT_MS = 8000;
}
