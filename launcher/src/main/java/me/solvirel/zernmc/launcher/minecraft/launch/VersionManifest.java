/*
 * Parses a version JSON object into launch data: the main class, the asset index id, the JVM and
 * game argument lists and the libraries. Rule-guarded arguments and libraries are filtered against
 * the current OS name and architecture while parsing. A manifest naming a parent in inheritsFrom
 * loads it, and then its ancestors, through resolveParent. The getAll methods then merge ancestor
 * entries ahead of this manifest's own. Until resolveParent has run, those methods return only
 * this manifest's entries.
 */
package me.solvirel.zernmc.launcher.minecraft.launch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.solvirel.zernmc.launcher.utils.LauncherLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionManifest {

    private final String id;
    private final String mainClass;
    private final String assetIndexId;
    private final String inheritsFrom;
    private final List<String> jvmArguments;
    private final List<String> gameArguments;
    private final List<Library> libraries;

    // Resolved parent manifest (merged)
    private VersionManifest parent;

    public VersionManifest(JSONObject json) {
        this.id = json.getString("id");
        // The default main class is used only when the JSON has no mainClass key.
        this.mainClass = json.optString("mainClass", "net.minecraft.client.main.Main");

        // assetIndex
        if (json.has("assetIndex")) {
            JSONObject ai = json.getJSONObject("assetIndex");
            // A missing assetIndex object or id yields the literal "unknown" rather than null.
            this.assetIndexId = ai.has("id") ? ai.getString("id") : "unknown";
        } else {
            this.assetIndexId = "unknown";
        }

        // inheritsFrom
        this.inheritsFrom = json.optString("inheritsFrom", null);

        // Parse arguments
        this.jvmArguments = parseArguments(json, "jvm");
        this.gameArguments = parseArguments(json, "game");

        // Parse libraries
        this.libraries = parseLibraries(json);
    }

    public String getId() { return id; }
    public String getMainClass() { return mainClass; }
    public String getAssetIndexId() { return assetIndexId; }
    public String getInheritsFrom() { return inheritsFrom; }
    public List<String> getJvmArguments() { return jvmArguments; }
    public List<String> getGameArguments() { return gameArguments; }
    public List<Library> getLibraries() { return libraries; }

    /**
     * Recursion puts the oldest ancestor's arguments first, then each descendant's, ending with
     * this manifest's. Duplicate arguments are kept.
     */
    public List<String> getAllJvmArguments() {
        List<String> all = new ArrayList<>();
        if (parent != null) all.addAll(parent.getAllJvmArguments());
        all.addAll(jvmArguments);
        return all;
    }

    public List<String> getAllGameArguments() {
        List<String> all = new ArrayList<>();
        if (parent != null) all.addAll(parent.getAllGameArguments());
        all.addAll(gameArguments);
        return all;
    }

    public void resolveParent(Path versionsDir) {
        // Returns early when there is no parent to find or one is already loaded, so repeated
        // calls do not reread the file.
        if (inheritsFrom == null || parent != null) return;

        Path parentDir = versionsDir.resolve(inheritsFrom);
        // The parent is expected at versionsDir/<id>/<id>.json. If that file is absent, parent
        // stays null and nothing is logged.
        Path parentJson = parentDir.resolve(inheritsFrom + ".json");
        if (Files.exists(parentJson)) {
            try {
                String content = Files.readString(parentJson);
                JSONObject json = new JSONObject(content);
                parent = new VersionManifest(json);
                // Resolves the grandparent and further ancestors from the same versions directory
                // before this call returns.
                parent.resolveParent(versionsDir);
            } catch (Exception e) {
                // A read or parse failure is only logged, leaving parent null, so the getAll
                // methods fall back to this manifest alone.
                LauncherLogger.warn("Failed to load parent version " + inheritsFrom + ": " + e.getMessage());
            }
        }
    }

    /**
     * Ancestor libraries are taken as they are. A library of this manifest is added only if no
     * earlier entry has the identical name string, so "a:b:1.0" and "a:b:2.0" both end up in the
     * list.
     */
    public List<Library> getAllLibraries() {
        List<Library> all = new ArrayList<>();
        if (parent != null) all.addAll(parent.getAllLibraries());
        // Avoid duplicates by name
        for (Library lib : libraries) {
            if (!containsLibrary(all, lib.name)) all.add(lib);
        }
        return all;
    }

    private boolean containsLibrary(List<Library> list, String name) {
        for (Library l : list) if (l.name.equals(name)) return true;
        return false;
    }

    /**
     * Plain strings are added verbatim. Object entries contribute their value, a single string or
     * each string of an array, only when ruleMatches accepts them.
     */
    private List<String> parseArguments(JSONObject json, String type) {
        List<String> args = new ArrayList<>();
        // Manifests without an arguments object, or without this type inside it, give an empty
        // list.
        if (!json.has("arguments")) return args;

        JSONObject arguments = json.getJSONObject("arguments");
        if (!arguments.has(type)) return args;

        JSONArray arr = arguments.getJSONArray(type);
        for (int i = 0; i < arr.length(); i++) {
            Object item = arr.get(i);
            if (item instanceof String) {
                args.add((String) item);
            } else if (item instanceof JSONObject ruleObj && ruleMatches(ruleObj)) {
                // rules with value
                Object value = ruleObj.get("value");
                if (value instanceof String) {
                    args.add((String) value);
                } else if (value instanceof JSONArray valArr) {
                    for (int j = 0; j < valArr.length(); j++) {
                        args.add(valArr.getString(j));
                    }
                }
            }
        }
        return args;
    }

    /**
     * Rules are checked in order. A matching allow sets the result to true, and a matching
     * disallow returns false at once. Example: [allow, disallow os osx] gives true on Windows but
     * false on macOS. With no matching allow the result is false.
     */
    private boolean ruleMatches(JSONObject ruleObj) {
        // simple check for OS and feature rules
        JSONArray rules = ruleObj.getJSONArray("rules");
        boolean result = false;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            String action = rule.getString("action");
            boolean matches = true;

            if (rule.has("os")) {
                JSONObject os = rule.getJSONObject("os");
                String osName = System.getProperty("os.name").toLowerCase();
                if (os.has("name")) {
                    String reqName = os.getString("name").toLowerCase();
                    // Names are matched by substring of the lowercased os.name: "windows" needs
                    // "win", "linux" accepts "linux" or "nix", and "osx" needs "mac". Any other
                    // required name places no constraint.
                    if (reqName.equals("windows") && !osName.contains("win")) matches = false;
                    else if (reqName.equals("linux") && !osName.contains("linux") && !osName.contains("nix")) matches = false;
                    else if (reqName.equals("osx") && !osName.contains("mac")) matches = false;
                }
                if (os.has("arch")) {
                    String reqArch = os.getString("arch");
                    String osArch = System.getProperty("os.arch");
                    // Architecture is compared exactly and case-sensitively with os.arch.
                    if (!reqArch.equals(osArch)) matches = false;
                }
            }
            // The first feature key that does not start with has_custom_resolution makes the rule
            // unmatched. Keys with that prefix are skipped.
            if (rule.has("features")) {
                // feature rules are assumed unmet
                JSONObject features = rule.getJSONObject("features");
                // if any feature is needed, we don't meet, so skip
                for (String key : features.keySet()) {
                    if (key.startsWith("has_custom_resolution")) continue; // ignored
                    if (key.startsWith("is_demo_user")) matches = false;
                    else matches = false;
                    break;
                }
            }
            // A rule with any action other than allow or disallow has no effect.
            if ("allow".equals(action) && matches) result = true;
            else if ("disallow".equals(action) && matches) return false;
        }
        return result;
    }

    private List<Library> parseLibraries(JSONObject json) {
        List<Library> libs = new ArrayList<>();
        if (!json.has("libraries")) return libs;

        JSONArray arr = json.getJSONArray("libraries");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject libJson = arr.getJSONObject(i);
            String name = libJson.getString("name");
            String artifactPath = null;
            if (libJson.has("downloads") && libJson.getJSONObject("downloads").has("artifact")) {
                // artifactPath stays null when the entry has no downloads.artifact object.
                artifactPath = libJson.getJSONObject("downloads").getJSONObject("artifact").getString("path");
            }
            Library lib = new Library(name, artifactPath);
            // check natives
            if (libJson.has("natives")) {
                JSONObject natives = libJson.getJSONObject("natives");
                for (String key : natives.keySet()) {
                    String osKey = key.toLowerCase();
                    // Native keys are lowercased before storing, so lookups must use lowercase OS
                    // keys.
                    lib.natives.put(osKey, natives.getString(key));
                }
            }
            boolean allowed = true;
            if (libJson.has("rules")) {
                // evaluate rules (simplified)
                JSONObject dummyObj = new JSONObject();
                // The rules array is wrapped in an object shaped like an argument entry, so
                // ruleMatches can be reused for libraries.
                dummyObj.put("rules", libJson.getJSONArray("rules"));
                dummyObj.put("value", "");
                allowed = ruleMatches(dummyObj);
            }
            // Libraries rejected by their rules are left out entirely, so they never reach
            // getAllLibraries.
            if (allowed) libs.add(lib);
        }
        return libs;
    }

    public static class Library {
        public final String name;       // e.g. "org.lwjgl:lwjgl:3.3.1"
        public final String artifactPath;
        /**
         * Maps lowercased OS keys to the native strings read from the library's natives object.
         */
        public final Map<String, String> natives = new HashMap<>();

        public Library(String name, String artifactPath) {
            this.name = name;
            this.artifactPath = artifactPath;
        }

        public String getSimpleName() {
            // Drops everything up to and including the first colon: "org.lwjgl:lwjgl:3.3.1"
            // becomes "lwjgl:3.3.1". With no colon, indexOf gives -1 and the whole name is
            // returned.
            return name.substring(name.indexOf(':') + 1);
        }
    }
}
