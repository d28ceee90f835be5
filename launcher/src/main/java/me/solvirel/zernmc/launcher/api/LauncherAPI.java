/*
 * Gives callers a single entry point to the launcher's backend. It owns one AuthService,
 * InstanceService and LaunchService per instance and forwards login, instance and launch calls to
 * them unchanged, while doing its own lookups for game versions, loader versions and server packs.
 * Each of those lookups catches its failures, logs them and returns ApiResponse.error with a short
 * message instead of throwing, so callers branch on the response rather than on exceptions. Forge
 * and NeoForge versions come from Maven metadata XML read by plain text search and are sorted
 * newest first.
 */
package me.solvirel.zernmc.launcher.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.solvirel.zernmc.launcher.api.auth.AuthService;
import me.solvirel.zernmc.launcher.api.instance.InstanceService;
import me.solvirel.zernmc.launcher.api.launch.LaunchService;
import me.solvirel.zernmc.launcher.utils.LauncherLogger;
import me.solvirel.zernmc.launcher.utils.ZHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherAPI {

    /**
     * Created with this object and used by every auth method, so the same authService answers
     * isLoggedIn and the token check in getZernMCPacks.
     */
    private final AuthService authService = new AuthService();
    private final InstanceService instanceService = new InstanceService();
    private final LaunchService launchService = new LaunchService();

    public AuthService auth() {
        return authService;
    }

    public InstanceService instances() {
        return instanceService;
    }

    public LaunchService launch() {
        return launchService;
    }

    public boolean isLoggedIn() {
        return authService.isLoggedIn();
    }

    public String getCurrentUsername() {
        return authService.getCurrentUsername();
    }

    public ApiResponse<AuthService.SessionInfo> checkSession() {
        return authService.checkSession();
    }

    public ApiResponse<AuthService.LoginResult> login(String username, String password) {
        return authService.login(username, password);
    }

    public ApiResponse<Boolean> logout() {
        return authService.logout();
    }

    public ApiResponse<Boolean> activatePass(String passCode) {
        return authService.activatePass(passCode);
    }

    public ApiResponse<AuthService.LoginResult> register(String username, String password) {
        return authService.register(username, password);
    }

    public ApiResponse<List<InstanceService.InstanceInfo>> getAllInstances() {
        return instanceService.getAllInstances();
    }

    public ApiResponse<LaunchService.InstanceInfo> getLaunchInfo(String instanceName) {
        return launchService.getLaunchInfo(instanceName);
    }

    public ApiResponse<LaunchService.LaunchInfo> prepareLaunch(String instanceName) {
        return launchService.prepareLaunch(instanceName);
    }

    public ApiResponse<LaunchService.ProcessInfo> launch(String instanceName) {
        return launchService.launch(instanceName);
    }

    /**
     * Returns the id of every entry in the manifest's versions array, in manifest order, with no
     * filtering by release type.
     */
    public ApiResponse<List<String>> getMCVersions() {
        try {
            JSONObject manifest = ZHttpClient.getMojangVersionManifest();
            JSONArray versions = manifest.getJSONArray("versions");
            List<String> mcVersions = new ArrayList<>();
            for (int i = 0; i < versions.length(); i++) {
                mcVersions.add(versions.getJSONObject(i).getString("id"));
            }
            return ApiResponse.success(mcVersions);
        } catch (Exception e) {
            LauncherLogger.warn("[API] MC versions fetch failed: " + e.getMessage());
            return ApiResponse.error("Failed to load Minecraft versions");
        }
    }

    /**
     * loader is matched case-insensitively; an unknown name such as vanilla matches no case and
     * returns success with an empty list, and a null loader throws inside the try and becomes an
     * error. Fabric ignores mcVersion, and its list is returned unsorted, exactly as ZHttpClient
     * gives it.
     */
    public ApiResponse<List<String>> getLoaderVersions(String mcVersion, String loader) {
        try {
            List<String> versions = new ArrayList<>();

            switch (loader.toLowerCase()) {
                case "fabric" -> {
                    versions = ZHttpClient.getFabricLoaderVersions();
                }
                case "forge" -> {
                    String xml = ZHttpClient.downloadString("https://maven.minecraftforge.net/net/minecraftforge/forge/maven-metadata.xml");
                    // простой поиск тегов <version> без XML-парсера
                    int idx = 0;
                    while ((idx = xml.indexOf("<version>", idx)) != -1) {
                        // 9 is the length of <version>, so start points at the first character of
                        // the value.
                        int start = idx + 9;
                        int end = xml.indexOf("</version>", start);
                        if (end == -1) break;
                        String fullVersion = xml.substring(start, end).trim();
                        // Forge entries read game-version-forge-version: with mcVersion 1.20.1,
                        // the entry 1.20.1-47.2.0 adds 47.2.0, and the trailing dash keeps
                        // mcVersion 1.20 from matching 1.20.1 entries.
                        if (fullVersion.startsWith(mcVersion + "-")) {
                            versions.add(fullVersion.substring(mcVersion.length() + 1));
                        }
                        // Searching resumes from the closing tag, so each <version> is read once;
                        // a missing closing tag stops the scan.
                        idx = end;
                    }
                    versions.sort(LauncherAPI::compareVersions);
                }
                case "neoforge" -> {
                    String neoforgeXml = ZHttpClient.downloadString("https://maven.neoforged.net/releases/net/neoforged/neoforge/maven-metadata.xml");
                    int neoidx = 0;
                    while ((neoidx = neoforgeXml.indexOf("<version>", neoidx)) != -1) {
                        int start = neoidx + 9;
                        int end = neoforgeXml.indexOf("</version>", start);
                        if (end == -1) break;
                        String fullVersion = neoforgeXml.substring(start, end).trim();
                        // NeoForge версии совместимы только с определёнными MC
                        if (isNeoForgeCompatible(fullVersion, mcVersion)) {
                            // NeoForge versions are kept whole, because they have no game-version
                            // prefix to strip.
                            versions.add(fullVersion);
                        }
                        neoidx = end;
                    }
                    versions.sort(LauncherAPI::compareVersions);
                }
            }
            return ApiResponse.success(versions);
        } catch (Exception e) {
            LauncherLogger.warn("[API] Loader versions fetch failed: " + e.getMessage());
            return ApiResponse.error("Failed to load loader versions");
        }
    }

    /**
     * Orders newest first by comparing dot-separated numbers left to right, with missing parts
     * counted as 0: 47.10.1 comes before 47.2.0 because 10 > 2. A part that is not a number is
     * skipped at that position, so 21.1.5-beta and 21.1.7 compare equal.
     */
    private static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        int max = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < max; i++) {
            try {
                int numA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
                int numB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
                if (numA != numB) return Integer.compare(numB, numA); // новее первыми
            } catch (NumberFormatException ignored) {}
        }
        return 0;
    }

    private boolean isNeoForgeCompatible(String version, String mcVersion) {
        // NeoForge numbers its versions after the game's minor and patch: 1.21.1 -> 21.1.x, 1.21 -> 21.0.x
        String[] mc = mcVersion.split("\\.");
        // Only 1.x game versions qualify; a bare 1 or any other major version returns false.
        if (mc.length < 2 || !mc[0].equals("1")) return false;
        // The trailing dot keeps 1.21.1 (prefix 21.1.) from matching 21.10.x versions.
        return version.startsWith(mc[1] + "." + (mc.length > 2 ? mc[2] : "0") + ".");
    }

    /**
     * Returns Not logged in without any request when authService holds no token; otherwise it
     * reads /packs.
     */
    public ApiResponse<List<Map<String, String>>> getZernMCPacks() {
        try {
            String token = authService.getCurrentToken();
            if (token == null) {
                LauncherLogger.warn("getZernMCPacks: not logged in");
                return ApiResponse.error("Not logged in");
            }
            String response = ZHttpClient.get("/packs");
            JSONObject root = new JSONObject(response);
            // A missing or non-array packs field gives an empty list and a success, not an error.
            JSONArray arr = root.optJSONArray("packs");
            List<Map<String, String>> packs = new ArrayList<>();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject pack = arr.getJSONObject(i);
                    Map<String, String> packInfo = new HashMap<>();
                    packInfo.put("name",        pack.optString("name", ""));
                    // displayName falls back to name, and loader falls back to vanilla; the server
                    // keys minecraft_version and loader_type are handed to callers as mcVersion
                    // and loader.
                    packInfo.put("displayName", pack.optString("displayName", pack.optString("name", "")));
                    packInfo.put("version",     pack.optString("version", ""));
                    packInfo.put("mcVersion",   pack.optString("minecraft_version", ""));
                    packInfo.put("loader",      pack.optString("loader_type", "vanilla"));
                    packInfo.put("description", pack.optString("description", ""));
                    packs.add(packInfo);
                }
            }
            LauncherLogger.info("getZernMCPacks: loaded " + packs.size() + " packs");
            return ApiResponse.success(packs);
        } catch (Exception e) {
            LauncherLogger.error("getZernMCPacks failed: " + e.getMessage());
            return ApiResponse.error("Failed to load packs: " + e.getMessage());
        }
    }
}
