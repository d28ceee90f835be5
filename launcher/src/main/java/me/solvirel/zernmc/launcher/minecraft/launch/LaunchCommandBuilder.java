/*
 * Turns an installed instance into a process command line. It reads version.json, resolves the
 * inherited profile and builds an ordered classpath of library jars followed by the game jar.
 * ${...} placeholders in the profile's JVM and game arguments are filled from one map of values.
 * The command runs: Java executable, optional -Xmx, JVM arguments, user extras, main class, then
 * game arguments.
 */
package me.solvirel.zernmc.launcher.minecraft.launch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.solvirel.zernmc.launcher.minecraft.Instance;
import me.solvirel.zernmc.launcher.minecraft.model.LaunchOptions;
import me.solvirel.zernmc.launcher.utils.JavaResolver;

import org.json.JSONObject;

/**
 * Builds the game's command line from the instance's version.json (and the parents it inherits
 * from, read from versions/<id>/<id>.json) and the launch options.
 */
public class LaunchCommandBuilder {

    private final Instance instance;

    public LaunchCommandBuilder(Instance instance) {
        this.instance = instance;
    }

    /**
     * Throws IOException when version.json is absent; malformed JSON fails with org.json's
     * unchecked JSONException.
     */
    public List<String> build(LaunchOptions options) throws IOException {
        Path dir = instance.getPath().toAbsolutePath();
        Path versionJson = dir.resolve("version.json");
        if (!Files.exists(versionJson)) throw new IOException("Pack is not installed: " + instance.getName());

        JSONObject json = new JSONObject(Files.readString(versionJson));
        VersionManifest manifest = new VersionManifest(json);
        // Runs before any getAll... call, so those lists are read with the parent already
        // resolved.
        manifest.resolveParent(dir.resolve("versions"));

        // The game jar belongs to the game version, which a loader profile inherits from.
        String gameId = manifest.getInheritsFrom() != null ? manifest.getInheritsFrom() : manifest.getId();
        Path librariesDir = dir.resolve("libraries");
        Path nativesDir = dir.resolve("natives");

        // Insertion order is the classpath order, and a duplicate path keeps only its first
        // occurrence; the game jar goes last.
        Set<String> classpath = new LinkedHashSet<>();
        for (VersionManifest.Library lib : manifest.getAllLibraries()) {
            // Old-style native entries carry only classifiers; their files are unpacked to natives/.
            if (lib.artifactPath == null && !lib.natives.isEmpty()) continue;
            // Without an explicit artifact path, the location comes from the Maven coordinates.
            String rel = lib.artifactPath != null ? lib.artifactPath : mavenPath(lib.name);
            classpath.add(librariesDir.resolve(rel).toString());
        }
        classpath.add(dir.resolve("versions").resolve(gameId).resolve(gameId + ".jar").toString());

        String assetIndex = instance.getAssetIndex() != null ? instance.getAssetIndex() : manifest.getAssetIndexId();
        // Without a token, the literal 0 fills both the access token and the session placeholder.
        String token = options.getAccessToken() != null ? options.getAccessToken() : "0";

        Map<String, String> values = new HashMap<>();
        values.put("natives_directory", nativesDir.toString());
        values.put("library_directory", librariesDir.toString());
        values.put("classpath_separator", File.pathSeparator);
        values.put("classpath", String.join(File.pathSeparator, classpath));
        values.put("launcher_name", "ZernMC");
        values.put("launcher_version", "1.0");
        values.put("version_name", manifest.getId());
        // Read from this profile's own JSON, not the inherited one; an absent type gives release.
        values.put("version_type", json.optString("type", "release"));
        values.put("auth_player_name", options.getUsername() != null ? options.getUsername() : "Player");
        values.put("auth_uuid", options.getUuid() != null ? options.getUuid() : "");
        values.put("auth_access_token", token);
        values.put("auth_session", token);
        values.put("auth_xuid", "0");
        values.put("clientid", "0");
        values.put("user_type", "msa");
        values.put("user_properties", "{}");
        values.put("game_directory", dir.toString());
        values.put("assets_root", dir.resolve("assets").toString());
        values.put("game_assets", dir.resolve("assets").toString());
        values.put("assets_index_name", assetIndex);
        values.put("resolution_width", String.valueOf(options.getWidth()));
        values.put("resolution_height", String.valueOf(options.getHeight()));

        List<String> cmd = new ArrayList<>();
        String java = options.getJavaPath();
        cmd.add(java != null && !java.isBlank() ? java : JavaResolver.getJavaExecutable());
        // Zero or negative leaves the heap size to the JVM default.
        if (options.getMaxMemory() > 0) cmd.add("-Xmx" + options.getMaxMemory() + "M");

        List<String> jvmArgs = manifest.getAllJvmArguments();
        // Profiles without JVM arguments get the native path and classpath passed directly.
        if (jvmArgs.isEmpty()) {
            cmd.add("-Djava.library.path=" + nativesDir);
            cmd.add("-cp");
            cmd.add(values.get("classpath"));
        } else {
            for (String a : jvmArgs) cmd.add(fill(a, values));
        }
        // User extras come after the profile's arguments and before the main class.
        if (options.getExtraJvmArgs() != null) cmd.addAll(options.getExtraJvmArgs());
        cmd.add(manifest.getMainClass());

        // Each placeholder fills its own argument, so the token stays the one after --accessToken.
        List<String> gameArgs = new ArrayList<>();
        for (String a : manifest.getAllGameArguments()) gameArgs.add(fill(a, values));
        // Added only when both sizes are positive and the profile's arguments lack --width; 854 by
        // 480 appends --width 854 --height 480.
        if (options.getWidth() > 0 && options.getHeight() > 0 && !gameArgs.contains("--width")) {
            gameArgs.addAll(List.of("--width", values.get("resolution_width"),
                    "--height", values.get("resolution_height")));
        }
        cmd.addAll(gameArgs);
        return cmd;
    }

    /**
     * Replaces each known ${key}, so ${game_directory} becomes the instance path; a placeholder
     * with no entry in the map stays in the argument as written.
     */
    private static String fill(String arg, Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            arg = arg.replace("${" + e.getKey() + "}", e.getValue());
        }
        return arg;
    }

    /** group:artifact:version[:classifier] -> group/path/artifact/version/artifact-version[-classifier].jar */
    public static String mavenPath(String name) {
        // org.lwjgl:lwjgl:3.3.1:natives-linux gives
        // org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-linux.jar; fewer than three parts makes p[1]
        // or p[2] throw ArrayIndexOutOfBoundsException.
        String[] p = name.split(":");
        String file = p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + file;
    }
}
