package me.solvirel.zernmc.launcher.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import me.solvirel.zernmc.launcher.auth.AuthManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP for the launcher: its API on the current base URL (with the session's bearer token), the
 * game's and loaders' public servers, the startup probe of all of them, and file downloads that
 * fail over to the other registered API bases.
 */
public final class ZHttpClient {

    private ZHttpClient() { }

    private static final String MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String FABRIC_LOADERS_URL = "https://meta.fabricmc.net/v2/versions/loader";

    /** Services probed at startup: name -> URL; "launcher" is probed on the base URL. */
    private static final Map<String, String> SERVICES = new LinkedHashMap<>();
    static {
        // Insertion order is kept, so probes, log lines and the status map list the services in
        // this order after "launcher".
        SERVICES.put("mojang-meta", MANIFEST_URL);
        SERVICES.put("mojang-libraries", "https://libraries.minecraft.net/");
        SERVICES.put("mojang-resources", "https://resources.download.minecraft.net/");
        SERVICES.put("fabric", FABRIC_LOADERS_URL);
        SERVICES.put("forge", "https://maven.minecraftforge.net/net/minecraftforge/forge/maven-metadata.xml");
        SERVICES.put("neoforge", "https://maven.neoforged.net/releases/net/neoforged/neoforge/maven-metadata.xml");
    }

    /**
     * Every request gets 10 s to connect. The whole request has 30 s, set in request(), and a
     * probe has 8 s.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    /**
     * Taken from Config when the class loads; later changes come only through setBaseUrl.
     */
    private static volatile String baseUrl = trim(Config.getServerUrl());
    /**
     * Copy-on-write, so downloads can iterate the list while another thread registers a base.
     */
    private static final List<String> proxyBases = new CopyOnWriteArrayList<>();
    private static volatile boolean networkInitialized = false;
    /** Last probe of each service: name -> {url, state ("online"/"offline"), latencyMs, status or error}. */
    private static volatile Map<String, Map<String, Object>> serviceStates = new LinkedHashMap<>();

    private static String trim(String url) {
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getBaseUrl() { return baseUrl; }

    public static void setBaseUrl(String url) { baseUrl = trim(url); }

    /** Adds a base URL whose same paths are tried when a download on the current base fails. */
    public static void registerProxyBase(String base) {
        base = trim(base);
        // Blank and already-registered bases are ignored.
        if (base != null && !base.isBlank() && !proxyBases.contains(base)) proxyBases.add(base);
    }

    /** GET on the launcher API with the session's bearer token; any status but 200 throws. */
    public static String get(String path) throws IOException, InterruptedException {
        // path must start with "/", since the base has no trailing slash.
        HttpResponse<String> r = send(request(baseUrl + path, true).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode() + ": " + r.body());
        return r.body();
    }

    /** GET of any URL as text (no token); any status but 200 throws. */
    public static String downloadString(String url) throws IOException, InterruptedException {
        HttpResponse<String> r = send(request(url, false).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode() + " for " + url + ": " + r.body());
        return r.body();
    }

    public static JSONObject getMojangVersionManifest() throws IOException, InterruptedException {
        return new JSONObject(downloadString(MANIFEST_URL));
    }

    /** Fabric loader versions in the server's order (newest first). */
    public static List<String> getFabricLoaderVersions() throws IOException, InterruptedException {
        JSONArray arr = new JSONArray(downloadString(FABRIC_LOADERS_URL));
        List<String> versions = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) versions.add(arr.getJSONObject(i).getString("version"));
        return versions;
    }

    /**
     * Probes the launcher API (GET /launcher/version, online only on 200) and the game's and
     * loaders' servers (online on any answer below 500), all at once; records state and latency
     * and marks the network initialised.
     */
    public static void checkAllServicesOnStartup() {
        Map<String, String> urls = new LinkedHashMap<>();
        // Uses the base current at call time.
        urls.put("launcher", baseUrl + "/launcher/version");
        urls.putAll(SERVICES);
        Map<String, CompletableFuture<Map<String, Object>>> probes = new LinkedHashMap<>();
        urls.forEach((name, url) -> probes.put(name,
                CompletableFuture.supplyAsync(() -> probe(url, name.equals("launcher") ? 200 : 499))));
        Map<String, Map<String, Object>> states = new LinkedHashMap<>();
        // Joining in order waits for the slowest probe. All of them are already running, so the
        // total time is about that of the slowest one.
        probes.forEach((name, f) -> states.put(name, f.join()));
        // The map is replaced whole after every probe ends, so readers never see a partial one.
        serviceStates = states;
        // Written after serviceStates: a thread that reads true from this volatile flag also sees
        // the new states.
        networkInitialized = true;
        states.forEach((name, s) -> LauncherLogger.info("[NET] " + name + ": " + s.get("state") + " (" + s.get("latencyMs") + " ms)"));
    }

    private static Map<String, Object> probe(String url, int maxOkStatus) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("url", url);
        long t0 = System.currentTimeMillis();
        try {
            HttpResponse<Void> r = client.send(request(url, false).timeout(Duration.ofSeconds(8)).build(),
                    HttpResponse.BodyHandlers.discarding());
            // A 1xx answer counts as offline.
            s.put("state", r.statusCode() >= 200 && r.statusCode() <= maxOkStatus ? "online" : "offline");
            s.put("status", r.statusCode());
        } catch (Exception e) {
            s.put("state", "offline");
            s.put("error", String.valueOf(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
        // Failures are timed too, so a timed-out probe shows about the 8 s limit.
        s.put("latencyMs", System.currentTimeMillis() - t0);
        return s;
    }

    public static boolean isNetworkInitialized() { return networkInitialized; }

    /** Whether the last startup probe found the launcher API answering; false before any probe. */
    public static boolean isZernServerHealthy() {
        Map<String, Object> s = serviceStates.get("launcher");
        return s != null && "online".equals(s.get("state"));
    }

    /** What /api/network/status returns: {initialized, zernServerHealthy, baseUrl, services: {name: {...}}}. */
    public static Map<String, Object> getNetworkStatus() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("initialized", networkInitialized);
        status.put("zernServerHealthy", isZernServerHealthy());
        status.put("baseUrl", baseUrl);
        status.put("services", serviceStates);
        return status;
    }

    /**
     * Downloads url to target; when url is on the current base and fails, the same path is tried
     * on each registered base in turn. Throws the last failure when none succeeds.
     */
    public static void downloadFileWithSmartProxy(String url, Path target) throws IOException, InterruptedException {
        List<String> urls = new ArrayList<>(List.of(url));
        // Read once, so a concurrent setBaseUrl cannot mix two bases in the prefix and the
        // rewrite.
        String base = baseUrl;
        if (url.startsWith(base + "/"))
            for (String p : proxyBases)
                if (!p.equals(base)) urls.add(p + url.substring(base.length()));
        if (target.getParent() != null) Files.createDirectories(target.getParent());
        // The body goes to target.part and replaces target only on a 200, so a failed or partial
        // download leaves an existing file as it was.
        Path tmp = target.resolveSibling(target.getFileName() + ".part");
        IOException last = null;
        for (String u : urls) {
            try {
                HttpResponse<Path> r = send(request(u, isLauncherUrl(u)).build(), HttpResponse.BodyHandlers.ofFile(tmp));
                if (r.statusCode() == 200) {
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                    if (!u.equals(url)) LauncherLogger.info("Downloaded through " + u);
                    return;
                }
                last = new IOException("HTTP " + r.statusCode() + " for " + u);
            } catch (IOException e) {
                last = e;
            }
            // last is set on every path that reaches here.
            LauncherLogger.warn("Download failed: " + last.getMessage());
        }
        Files.deleteIfExists(tmp);
        // last is not null here: urls holds at least the given url.
        throw last;
    }

    private static <T> HttpResponse<T> send(HttpRequest req, HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        try {
            return client.send(req, handler);
        } catch (IOException e) {
            // HttpClient's connection failures often have no message, and callers show the message
            if (e.getMessage() == null) throw new IOException("Cannot reach " + req.uri().getAuthority() + " (" + e + ")", e);
            throw e;
        }
    }

    /** The token goes only to the launcher API: the current base or a registered one. */
    private static boolean isLauncherUrl(String url) {
        // Registered bases get the token too, as they serve the same launcher API.
        if (url.startsWith(baseUrl + "/")) return true;
        for (String p : proxyBases) if (url.startsWith(p + "/")) return true;
        return false;
    }

    private static HttpRequest.Builder request(String url, boolean withToken) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "ZernMC-Launcher/1.0")
                .GET();
        String token = AuthManager.getAccessToken();
        // "0" is the offline launches' token and never a bearer token.
        if (withToken && token != null && !token.isEmpty() && !token.equals("0"))
            b.header("Authorization", "Bearer " + token);
        return b;
    }
}
