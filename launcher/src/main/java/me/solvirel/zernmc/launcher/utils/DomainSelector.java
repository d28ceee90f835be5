package me.solvirel.zernmc.launcher.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discovers and selects the best available API domain.
 *
 * Candidates are the configured base URL, a static fallback list and any
 * mirrors advertised by the first fallback that answers GET /launcher/mirrors.
 * Every candidate is probed via GET /launcher/mirrors and the one with the
 * lowest latency among those returning 200 is chosen.
 */
public final class DomainSelector {

    private DomainSelector() {}

    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    /**
     * Static fallback list, always probed alongside the configured domain and
     * also used to discover additional mirrors.
     */
    private static final List<String> FALLBACK_CANDIDATES = List.of(
            "https://api.alpha.example",
            "https://api.beta.example",
            "https://api.gamma.example",
            "https://api.delta.example",
            "https://api.epsilon.example"
    );

    private static final String MIRRORS_PATH = "/launcher/mirrors";
    private static final String VERSION_PATH = "/launcher/version";

    /**
     * Selects the best API domain. Returns the chosen base URL, or null if nothing
     * was reachable.
     */
    public static String selectBest() {
        List<String> candidates = new ArrayList<>();
        // The configured URL goes first, so on an exact latency tie it wins, since only a strictly
        // lower latency replaces the current best.
        String configured = Config.getServerUrl();
        if (configured != null && !configured.isBlank() && !candidates.contains(configured))
            candidates.add(configured);
        for (String c : FALLBACK_CANDIDATES)
            if (!candidates.contains(c)) candidates.add(c);
        // also include any mirrors advertised by the discovery endpoint
        candidates.addAll(fetchMirrors());

        // Probe every candidate and keep the fastest one that answered 200
        String best = null;
        long bestMs = Long.MAX_VALUE;
        for (String base : candidates) {
            Probe r = probe(base);
            // A failed probe still carries a latency, so ok must be checked; with all probes
            // failing, best stays null.
            if (r.ok && r.latencyMs >= 0 && r.latencyMs < bestMs) {
                bestMs = r.latencyMs;
                best = base;
            }
        }

        // Register all candidates as fallbacks for ZHttpClient
        if (best != null)
            for (String c : candidates) ZHttpClient.registerProxyBase(c);

        if (best == null) {
            System.err.println(ZAnsi.brightRed("DomainSelector: no reachable API domain"));
            return null;
        }

        // Base URL and config are rewritten only when the winner differs from the configured
        // value; a null configured URL always triggers the write.
        if (!best.equals(configured)) {
            ZHttpClient.setBaseUrl(best);
            Config.setServerUrl(best);
            System.out.println(ZAnsi.cyan("Selected API domain: " + best) +
                    " (" + bestMs + " ms)");
        }
        return best;
    }

    /**
     * Fetches the mirror list from the first fallback candidate that returns a
     * parseable response.
     * @return the advertised mirror URLs, without duplicates.
     */
    private static List<String> fetchMirrors() {
        List<String> mirrors = new ArrayList<>();
        for (String candidate : FALLBACK_CANDIDATES) {
            Probe p = probe(candidate);
            // Only 200 responses carry a body, so an unreachable or non-200 fallback is skipped
            // and the next one tried.
            if (!p.ok || p.body == null) continue;
            try {
                JSONObject json = new JSONObject(p.body);
                JSONArray arr = json.optJSONArray("mirrors");
                // A 200 response without a "mirrors" array moves on to the next fallback rather
                // than stopping.
                if (arr == null) continue;
                for (int i = 0; i < arr.length(); i++) {
                    // Entries that are not objects or lack a non-blank "url" are ignored; e.g.
                    // ["x", {"url":"a"}, {"url":"a"}] yields [a].
                    String url = arr.optJSONObject(i) != null
                            ? arr.optJSONObject(i).optString("url", null)
                            : null;
                    if (url != null && !url.isBlank() && !mirrors.contains(url))
                        mirrors.add(url);
                }
                // Got mirrors from this candidate — good enough, stop
                break;
            } catch (Exception ignored) {}
        }
        return mirrors;
    }

    private record Probe(boolean ok, long latencyMs, String body) {}

    /**
     * Probes a base URL: GET /launcher/mirrors with a short timeout.
     * @return a {@link Probe} with success/latency/response.
     */
    private static Probe probe(String baseUrl) {
        // Wall-clock time, so latency includes connection setup and the full body read, up to two
        // 8 s timeouts.
        long t0 = System.currentTimeMillis();
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + MIRRORS_PATH))
                    .timeout(Duration.ofSeconds(8))
                    .GET()
                    .header("User-Agent", "ZernMC-Launcher/DomainSelector")
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            long ms = System.currentTimeMillis() - t0;
            boolean ok = response.statusCode() == 200;
            return new Probe(ok, ms, ok ? response.body() : null);
        } catch (Exception e) {
            // A bad URI, connect failure or timeout counts as not ok; the elapsed time is kept but
            // never chosen.
            return new Probe(false, System.currentTimeMillis() - t0, null);
        }
    }
}
