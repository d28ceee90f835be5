package me.solvirel.zernmc.launcher.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.solvirel.zernmc.launcher.api.ApiResponse;
import me.solvirel.zernmc.launcher.api.LauncherAPI;
import me.solvirel.zernmc.launcher.minecraft.launch.LaunchCommandBuilder;
import me.solvirel.zernmc.launcher.minecraft.launch.VersionManifest;
import me.solvirel.zernmc.launcher.ui.jfx.JFXBridge;
import me.solvirel.zernmc.launcher.utils.JavaResolver;
import me.solvirel.zernmc.launcher.utils.LauncherLogger;
import me.solvirel.zernmc.launcher.utils.ZHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installs the game and a loader into an instance folder (the game directory): versions/<id>/,
 * libraries/, natives/, assets/indexes and assets/objects, and version.json, the manifest a launch
 * uses. Files already present with the right sha1 are skipped.
 */
public class MinecraftLib {

    private static final String ASSETS_URL = "https://resources.download.minecraft.net/";
    private static final String FABRIC_PROFILE = "https://meta.fabricmc.net/v2/versions/loader/%s/%s/profile/json";
    private static final String FORGE_INSTALLER = "https://maven.minecraftforge.net/net/minecraftforge/forge/%1$s-%2$s/forge-%1$s-%2$s-installer.jar";
    private static final String NEOFORGE_INSTALLER = "https://maven.neoforged.net/releases/net/neoforged/neoforge/%1$s/neoforge-%1$s-installer.jar";

    private final Instance instance;
    private final Path dir;

    public MinecraftLib(Instance instance) {
        this.instance = instance;
        this.dir = instance.getPath().toAbsolutePath();
    }

    /** Installs the vanilla game and makes its manifest the instance's version.json. */
    public boolean installMinecraft(String version) {
        try {
            Path json = installGame(version);
            Files.copy(json, dir.resolve("version.json"), StandardCopyOption.REPLACE_EXISTING);
            LauncherLogger.info("[INSTALL] Minecraft " + version + " installed into " + dir);
            return true;
        } catch (Exception e) {
            LauncherLogger.error("[INSTALL] Minecraft " + version + " install failed: " + e.getMessage(), e);
            return false;
        }
    }

    /** Installs the game, then the loader; version.json becomes the loader's profile. */
    public boolean installPack(String name, String version, String loader, String loaderVersion) {
        String type = loader == null || loader.isBlank() ? "vanilla" : loader.toLowerCase();
        if ("vanilla".equals(type)) return installMinecraft(version);
        try {
            installGame(version);
            if (loaderVersion == null || loaderVersion.isBlank()) {
                // The newest loader version comes first, as the versions page lists them.
                ApiResponse<List<String>> versions = new LauncherAPI().getLoaderVersions(version, type);
                if (!versions.isSuccess() || versions.getData().isEmpty())
                    throw new IOException("No " + type + " versions for " + version);
                loaderVersion = versions.getData().get(0);
            }
            JFXBridge.setInstallStage("Installing " + type, 3, 4);
            JFXBridge.setInstallProgress("Installing " + type + " " + loaderVersion + "...", 0, 1);
            Path profile = switch (type) {
                case "fabric" -> installFabric(version, loaderVersion);
                case "forge" -> runInstaller(String.format(FORGE_INSTALLER, version, loaderVersion),
                        version + "-forge-" + loaderVersion);
                case "neoforge" -> runInstaller(String.format(NEOFORGE_INSTALLER, loaderVersion),
                        "neoforge-" + loaderVersion);
                default -> throw new IOException("Unknown loader: " + loader);
            };
            downloadLibraries(new JSONObject(Files.readString(profile)));
            Files.copy(profile, dir.resolve("version.json"), StandardCopyOption.REPLACE_EXISTING);
            instance.setLoaderType(type);
            instance.setLoaderVersion(loaderVersion);
            JFXBridge.setInstallProgress("Installed " + type + " " + loaderVersion, 1, 1);
            LauncherLogger.info("[INSTALL] " + name + ": " + type + " " + loaderVersion + " for " + version + " installed");
            return true;
        } catch (Exception e) {
            LauncherLogger.error("[INSTALL] " + name + ": " + type + " for " + version + " install failed: " + e.getMessage(), e);
            return false;
        }
    }

    /** Downloads the game's manifest, jar, libraries and assets; returns versions/<v>/<v>.json. */
    private Path installGame(String version) throws Exception {
        JFXBridge.setInstallStage("Version manifest", 0, 4);
        JFXBridge.setInstallProgress("Fetching version " + version + "...", 0, 1);
        JSONArray versions = ZHttpClient.getMojangVersionManifest().getJSONArray("versions");
        JSONObject entry = null;
        for (int i = 0; i < versions.length(); i++) {
            if (version.equals(versions.getJSONObject(i).getString("id"))) entry = versions.getJSONObject(i);
        }
        if (entry == null) throw new IOException("Unknown Minecraft version: " + version);

        Path versionDir = dir.resolve("versions").resolve(version);
        Path versionJson = versionDir.resolve(version + ".json");
        download(entry.getString("url"), versionJson, entry.optString("sha1", null));
        JSONObject json = new JSONObject(Files.readString(versionJson));

        JSONObject client = json.getJSONObject("downloads").getJSONObject("client");
        JFXBridge.setInstallProgress("Downloading game jar...", 0, 1);
        download(client.getString("url"), versionDir.resolve(version + ".jar"), client.optString("sha1", null));

        JFXBridge.setInstallStage("Libraries", 1, 4);
        downloadLibraries(json);

        JFXBridge.setInstallStage("Assets", 2, 4);
        JSONObject ai = json.getJSONObject("assetIndex");
        Path indexFile = dir.resolve("assets").resolve("indexes").resolve(ai.getString("id") + ".json");
        JFXBridge.setInstallProgress("Downloading asset index...", 0, 1);
        download(ai.getString("url"), indexFile, ai.optString("sha1", null));
        JSONObject objects = new JSONObject(Files.readString(indexFile)).getJSONObject("objects");
        int done = 0;
        for (String key : objects.keySet()) {
            String hash = objects.getJSONObject(key).getString("hash");
            String sub = hash.substring(0, 2) + "/" + hash;
            JFXBridge.setInstallProgress("Assets " + done + "/" + objects.length(), done++, objects.length());
            download(ASSETS_URL + sub, dir.resolve("assets").resolve("objects").resolve(sub), hash);
        }

        instance.setMinecraftVersion(version);
        instance.setAssetIndex(ai.getString("id"));
        return versionJson;
    }

    /**
     * Downloads the libraries the manifest allows on this system into libraries/; natives for
     * this system are unpacked into natives/. Entries with only a maven name and a repository
     * url (loader profiles) are fetched from url + maven path.
     */
    private void downloadLibraries(JSONObject json) throws Exception {
        Set<String> allowed = new HashSet<>();
        for (VersionManifest.Library lib : new VersionManifest(json).getLibraries()) allowed.add(lib.name);
        JSONArray libs = json.optJSONArray("libraries");
        if (libs == null) return;
        String osKey = osKey();
        for (int i = 0; i < libs.length(); i++) {
            JSONObject lib = libs.getJSONObject(i);
            String name = lib.getString("name");
            if (!allowed.contains(name)) continue;
            JFXBridge.setInstallProgress("Library " + name, i, libs.length());
            JSONObject downloads = lib.optJSONObject("downloads");
            List<JSONObject> natives = new ArrayList<>();
            if (downloads != null && downloads.has("artifact")) {
                JSONObject a = downloads.getJSONObject("artifact");
                download(a.getString("url"), dir.resolve("libraries").resolve(a.getString("path")), a.optString("sha1", null));
                if (name.contains(":natives-" + osKey)) natives.add(a);
            } else if (downloads == null && lib.has("url")) {
                String path = LaunchCommandBuilder.mavenPath(name);
                String base = lib.getString("url");
                download((base.endsWith("/") ? base : base + "/") + path, dir.resolve("libraries").resolve(path), lib.optString("sha1", null));
            } else if (downloads == null && !Files.exists(dir.resolve("libraries").resolve(LaunchCommandBuilder.mavenPath(name)))) {
                // Loader installers put the libraries they list without a url into libraries/ themselves.
                LauncherLogger.warn("[INSTALL] Library without a download: " + name);
            }
            JSONObject nativesMap = lib.optJSONObject("natives");
            if (downloads != null && nativesMap != null && nativesMap.has(osKey) && downloads.has("classifiers")) {
                JSONObject c = downloads.getJSONObject("classifiers").optJSONObject(
                        nativesMap.getString(osKey).replace("${arch}", System.getProperty("os.arch").contains("64") ? "64" : "32"));
                if (c != null) {
                    download(c.getString("url"), dir.resolve("libraries").resolve(c.getString("path")), c.optString("sha1", null));
                    natives.add(c);
                }
            }
            for (JSONObject n : natives) unpackNatives(dir.resolve("libraries").resolve(n.getString("path")));
        }
    }

    private void unpackNatives(Path jar) throws IOException {
        Path nativesDir = dir.resolve("natives");
        Files.createDirectories(nativesDir);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF")) continue;
                Path target = nativesDir.resolve(Path.of(e.getName()).getFileName().toString());
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private Path installFabric(String version, String loaderVersion) throws Exception {
        String url = String.format(FABRIC_PROFILE, version, loaderVersion);
        JSONObject profile = new JSONObject(ZHttpClient.downloadString(url));
        String id = profile.getString("id");
        Path file = dir.resolve("versions").resolve(id).resolve(id + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, profile.toString(2));
        return file;
    }

    /**
     * Runs a forge or neoforge installer headless into the instance folder and returns the
     * profile it wrote in versions/<id>/<id>.json.
     */
    private Path runInstaller(String url, String id) throws Exception {
        Path installer = dir.resolve("installer.jar");
        download(url, installer, null);
        // The installers want a launcher profile file in the folder they install into.
        Path profiles = dir.resolve("launcher_profiles.json");
        if (!Files.exists(profiles)) Files.writeString(profiles, "{\"profiles\":{}}");
        Process p = new ProcessBuilder(JavaResolver.getJavaExecutable(), "-jar", installer.toString(),
                "--installClient", dir.toString()).directory(dir.toFile()).redirectErrorStream(true).start();
        try (InputStream out = p.getInputStream()) {
            for (String line : new String(out.readAllBytes()).split("\n")) {
                if (!line.isBlank()) LauncherLogger.debug("[INSTALLER] " + line);
            }
        }
        int code = p.waitFor();
        Files.deleteIfExists(installer);
        if (code != 0) throw new IOException("Installer exited with code " + code);
        Path profile = dir.resolve("versions").resolve(id).resolve(id + ".json");
        if (!Files.exists(profile)) throw new IOException("Installer wrote no profile " + id);
        return profile;
    }

    /** Downloads url to target unless target is already there with this sha1 (null: any content). */
    private static void download(String url, Path target, String sha1) throws Exception {
        boolean check = sha1 != null && !sha1.isEmpty();
        if (Files.exists(target) && (!check || sha1.equalsIgnoreCase(hash(target, "SHA-1")))) return;
        ZHttpClient.downloadFileWithSmartProxy(url, target);
        if (check && !sha1.equalsIgnoreCase(hash(target, "SHA-1"))) {
            Files.delete(target);
            throw new IOException("SHA-1 mismatch for " + url);
        }
    }

    /** The file's digest with the given algorithm, as lowercase hex. */
    public static String hash(Path file, String algorithm) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }

    private static String osKey() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("win") ? "windows" : os.contains("mac") ? "osx" : "linux";
    }
}
