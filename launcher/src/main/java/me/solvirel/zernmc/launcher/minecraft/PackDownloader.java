/*
 * Brings an instance in line with a server pack. sync fetches the manifest and, when asked or when
 * the manifest's game or loader differs from the instance's, installs them through MinecraftLib.
 * It then downloads the pack files, plus a preset's files when one is given, into the instance
 * directory. Each file is skipped when its local SHA-256 already matches and is checked again
 * after download; any failure aborts the whole sync. The instance records the pack name and
 * version only after every download succeeds.
 */
package me.solvirel.zernmc.launcher.minecraft;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.solvirel.zernmc.launcher.utils.LauncherLogger;
import me.solvirel.zernmc.launcher.utils.ZHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installs and updates server packs from the launcher API: GET /packs, GET /packs/{name}/manifest,
 * pack files from /packs/{name}/files/{path} and preset files from
 * /packs/{name}/presets/{id}/files/{path}. A file is downloaded only when the local copy's sha256
 * differs from the manifest's.
 */
public class PackDownloader {

    /**
     * Receives an overall percent (10 for the manifest, 20 for the game install, 40 to 95 across
     * downloads) together with the stage name and its index, which sync reports as 0 to 3 out of
     * stageCount.
     */
    public interface ProgressCallback {
        void onProgress(String label, int percent, String stageName, int stageIndex, int stageCount);
    }

    /** A pack's manifest: its version number, game version, loader, files and presets. */
    public static class PackManifest {
        private final int version;
        private final String minecraftVersion;
        private final String loaderType;
        private final String loaderVersion;
        private final List<PackFile> files;
        private final JSONArray presets;

        /**
         * version and minecraft_version are required, and getInt/getString throw when they are
         * missing, which getPackManifest turns into null; the other keys fall back to vanilla, an
         * empty loader version, no files and no presets.
         */
        PackManifest(JSONObject json) {
            version = json.getInt("version");
            minecraftVersion = json.getString("minecraft_version");
            loaderType = json.optString("loader_type", "vanilla");
            loaderVersion = json.optString("loader_version", "");
            files = PackFile.list(json.optJSONArray("files"));
            presets = json.optJSONArray("presets") != null ? json.getJSONArray("presets") : new JSONArray();
        }

        public int getVersion() { return version; }

        /** The files of the preset with this id; none for a null or unknown id. */
        private List<PackFile> presetFiles(String id) {
            // Linear scan returning the first preset whose id matches; a preset entry without an
            // id makes getString throw.
            for (int i = 0; i < presets.length(); i++) {
                JSONObject p = presets.getJSONObject(i);
                if (p.getString("id").equals(id)) return PackFile.list(p.optJSONArray("files"));
            }
            return List.of();
        }
    }

    private record PackFile(String path, String sha256) {
        static List<PackFile> list(JSONArray arr) {
            List<PackFile> out = new ArrayList<>();
            // The null check sits in the loop condition, so a missing array gives an empty list.
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject f = arr.getJSONObject(i);
                out.add(new PackFile(f.getString("path"), f.getString("sha256")));
            }
            return out;
        }
    }

    private static final int STAGES = 5;

    private final Instance instance;
    private ProgressCallback progressCallback = (label, pct, stageName, stageIdx, stageCount) -> { };

    public PackDownloader(Instance instance) {
        this.instance = instance;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    /** The packs the server lists; empty when they cannot be read. */
    public List<ServerPack> getAvailablePacks() {
        List<ServerPack> packs = new ArrayList<>();
        try {
            // A missing packs key gives a null array and an empty result; if a later entry fails
            // to parse, the entries added before it are still returned.
            JSONArray arr = new JSONObject(ZHttpClient.get("/packs")).optJSONArray("packs");
            for (int i = 0; arr != null && i < arr.length(); i++) packs.add(new ServerPack(arr.getJSONObject(i)));
        } catch (Exception e) {
            LauncherLogger.error("[PACK] Failed to load packs: " + e.getMessage());
        }
        return packs;
    }

    /** Null when the manifest cannot be read. */
    public PackManifest getPackManifest(String name) {
        try {
            return new PackManifest(new JSONObject(ZHttpClient.get("/packs/" + enc(name) + "/manifest")));
        } catch (Exception e) {
            LauncherLogger.error("[PACK] Failed to load manifest of " + name + ": " + e.getMessage());
            return null;
        }
    }

    /** Installs the pack's game and loader, its files and the preset's files into the instance. */
    public boolean installOrUpdatePack(String name, ServerPack pack, String preset) {
        // Takes the pack name from the ServerPack and forces the game and loader install.
        return sync(pack.getName(), preset, true);
    }

    public boolean updatePack(String name) {
        return updatePack(name, null);
    }

    public boolean updatePack(String name, String preset) {
        return sync(name, preset, false);
    }

    /**
     * Brings the instance to the manifest's version. The game and loader are installed when asked
     * or when the manifest names others than the instance has.
     */
    private boolean sync(String name, String preset, boolean install) {
        try {
            progressCallback.onProgress("Fetching pack manifest...", 10, "Fetching pack info", 0, STAGES);
            PackManifest m = getPackManifest(name);
            if (m == null) return false;

            // An empty loader_version is not compared, so a manifest of 1.20.1 and FABRIC leaves
            // an instance at 1.20.1 with fabric untouched; a different game version or loader type
            // alone triggers the install.
            boolean gameChanged = !m.minecraftVersion.equals(instance.getMinecraftVersion())
                    || !m.loaderType.equalsIgnoreCase(instance.getLoaderType())
                    || (!m.loaderVersion.isEmpty() && !m.loaderVersion.equals(instance.getLoaderVersion()));
            if (install || gameChanged) {
                progressCallback.onProgress("Installing Minecraft " + m.minecraftVersion + "...", 20, "Installing Minecraft", 1, STAGES);
                if (!new MinecraftLib(instance).installPack(instance.getName(), m.minecraftVersion, m.loaderType, m.loaderVersion)) {
                    return false;
                }
                // A vanilla pack's install does not set the loader fields.
                instance.setLoaderType(m.loaderType);
            }

            // Downloads need a full URL, so the base URL is prefixed here, while getPackManifest
            // passes only a path to ZHttpClient.get.
            String base = ZHttpClient.getBaseUrl() + "/packs/" + enc(name);
            // Pack files fill 40 to 75 percent and preset files 75 to 95; changed sums the files
            // actually fetched, for the log line.
            int changed = download(m.files, base + "/files/", "Downloading pack files", 2, 40, 75);
            if (preset != null && !preset.isEmpty()) {
                changed += download(m.presetFiles(preset), base + "/presets/" + enc(preset) + "/files/", "Downloading preset", 3, 75, 95);
                // Set only when a preset is given, so a sync without one keeps the stored preset
                // id.
                instance.setPresetId(preset);
            }
            // Reached only after every download passed its hash check; an exception skips it, and
            // the next sync fetches only the files whose hashes still differ.
            instance.setServerPack(name, m.getVersion());
            LauncherLogger.info("[PACK] " + name + " is at version " + m.getVersion() + " (" + changed + " files downloaded)");
            return true;
        } catch (Exception e) {
            LauncherLogger.error("[PACK] Failed to install " + name + ": " + e.getMessage(), e);
            return false;
        }
    }

    /** Downloads the files whose local sha256 differs; returns how many it downloaded. */
    private int download(List<PackFile> files, String urlBase, String stage, int stageIdx, int from, int to) throws Exception {
        Path root = instance.getPath().toAbsolutePath().normalize();
        int count = 0;
        for (int i = 0; i < files.size(); i++) {
            PackFile f = files.get(i);
            Path target = root.resolve(f.path()).normalize();
            // A manifest path such as ../x.jar normalizes to a path outside root and aborts the
            // whole sync with an IOException.
            if (!target.startsWith(root)) throw new IOException("Pack file outside the instance: " + f.path());
            // Integer arithmetic: with from 40, to 75 and 10 files, file index 4 reports 40 + 35 *
            // 4 / 10 = 54; an empty list never enters the loop, so the division never sees zero.
            progressCallback.onProgress(f.path(), from + (to - from) * i / files.size(), stage, stageIdx, STAGES);
            if (Files.exists(target) && f.sha256().equalsIgnoreCase(MinecraftLib.hash(target, "SHA-256"))) continue;
            Files.createDirectories(target.getParent());
            // Each segment is encoded on its own so the slashes stay separators: mods/My Mod.jar
            // becomes mods/My%20Mod.jar.
            String urlPath = String.join("/", java.util.Arrays.stream(f.path().split("/")).map(PackDownloader::enc).toList());
            ZHttpClient.downloadFileWithSmartProxy(urlBase + urlPath, target);
            // Verified again after download, so a wrong or partial file fails the sync instead of
            // being recorded.
            if (!Files.exists(target) || !f.sha256().equalsIgnoreCase(MinecraftLib.hash(target, "SHA-256"))) {
                throw new IOException("SHA-256 mismatch for " + f.path());
            }
            count++;
        }
        return count;
    }

    private static String enc(String s) {
        // URLEncoder uses form encoding, which turns spaces into '+'; a literal '+' is already
        // %2B, so this replace changes only the encoded spaces.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
