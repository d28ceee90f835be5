/*
 * Unlike the real hosts, everything is built in memory from the classes in stubs.game: two game
 * versions, two fabric loaders, and two versions each of forge and neoforge. Any path not built
 * gets a 404 with no body.
 */
package me.solvirel.zernmc.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import me.solvirel.zernmc.stubs.game.FabricMain;
import me.solvirel.zernmc.stubs.game.ForgeMain;
import me.solvirel.zernmc.stubs.game.GameMain;
import me.solvirel.zernmc.stubs.game.Installer;
import me.solvirel.zernmc.stubs.game.NeoForgeMain;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's and the loaders' servers: the version manifest, version manifests and
 * asset indexes (piston-meta.mojang.com), game jars (piston-data.mojang.com), libraries
 * (libraries.minecraft.net), asset objects (resources.download.minecraft.net), fabric's meta
 * (meta.fabricmc.net) and maven (maven.fabricmc.net), and the forge and neoforge mavens with their
 * installers. Everything is built in memory at start from the classes in stubs.game; each sha1 and
 * size given is computed from the bytes served.
 */
public class GameServers {

    /** Game versions, newest first, with their release times. */
    static final Map<String, String> GAME_VERSIONS = orderedMap(
            "1.21.1", "2024-08-08T00:00:00+00:00",
            "1.20.4", "2023-12-07T00:00:00+00:00");
    /** Fabric loader versions, newest first. */
    static final List<String> FABRIC_LOADERS = List.of("0.16.5", "0.15.11");
    /** Forge versions (maven version "<mc>-<forge>") with their game version. */
    static final Map<String, String> FORGE = orderedMap("1.21.1-52.0.16", "1.21.1", "1.20.4-49.0.30", "1.20.4");
    /** NeoForge versions (numbered after the game's minor and patch) with their game version. */
    static final Map<String, String> NEOFORGE = orderedMap("21.1.77", "1.21.1", "20.4.237", "1.20.4");

    /** host -> request path -> bytes served. */
    private final Map<String, Map<String, byte[]>> files = new LinkedHashMap<>();

    public static Map<String, HttpHandler> handlers() {
        GameServers servers = new GameServers();
        servers.build();
        Map<String, HttpHandler> handlers = new LinkedHashMap<>();
        for (String host : servers.files.keySet()) handlers.put(host, exchange -> servers.serve(host, exchange));
        return handlers;
    }

    private void serve(String host, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = files.get(host).get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/xml"
                    : path.endsWith("json") || path.startsWith("/v2/") ? "application/json" : "application/octet-stream");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private void build() {
        byte[] gameJar = jar(GameMain.class.getName(), GameMain.class);
        JSONArray versions = new JSONArray();
        for (Map.Entry<String, String> v : GAME_VERSIONS.entrySet()) {
            byte[] json = bytes(gameVersion(v.getKey(), v.getValue(), gameJar));
            String url = "https://piston-meta.mojang.com/v1/packages/" + sha1(json) + "/" + v.getKey() + ".json";
            put(url, json);
            versions.put(new JSONObject().put("id", v.getKey()).put("type", "release").put("url", url)
                    .put("sha1", sha1(json)).put("time", v.getValue()).put("releaseTime", v.getValue()));
        }
        String latest = GAME_VERSIONS.keySet().iterator().next();
        // latest.snapshot names the newest release because no snapshots are listed, where the real
        // manifest usually names a newer snapshot.
        put("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json", bytes(new JSONObject()
                .put("latest", new JSONObject().put("release", latest).put("snapshot", latest))
                .put("versions", versions)));

        JSONArray loaders = new JSONArray();
        byte[] fabricJar = jar(null, FabricMain.class);
        for (String loader : FABRIC_LOADERS) {
            loaders.put(new JSONObject().put("separator", ".").put("build", Integer.parseInt(loader.split("\\.")[2]))
                    .put("maven", "net.fabricmc:fabric-loader:" + loader).put("version", loader).put("stable", true));
            String name = "net.fabricmc:fabric-loader:" + loader;
            put("https://maven.fabricmc.net/" + mavenPath(name), fabricJar);
            for (String mc : GAME_VERSIONS.keySet()) {
                put("https://meta.fabricmc.net/v2/versions/loader/" + mc + "/" + loader + "/profile/json", bytes(new JSONObject()
                        .put("id", "fabric-loader-" + loader + "-" + mc).put("inheritsFrom", mc).put("type", "release")
                        .put("releaseTime", GAME_VERSIONS.get(mc)).put("mainClass", FabricMain.class.getName())
                        .put("arguments", loaderArguments("fabric", loader))
                        .put("libraries", new JSONArray().put(new JSONObject().put("name", name).put("url", "https://maven.fabricmc.net/")))));
            }
        }
        put("https://meta.fabricmc.net/v2/versions/loader", bytes(loaders));

        for (Map.Entry<String, String> v : FORGE.entrySet()) {
            loader("https://maven.minecraftforge.net/", "net.minecraftforge", "forge", v.getKey(), v.getValue(),
                    v.getValue() + "-forge-" + v.getKey().substring(v.getValue().length() + 1), ForgeMain.class);
        }
        for (Map.Entry<String, String> v : NEOFORGE.entrySet()) {
            loader("https://maven.neoforged.net/releases/", "net.neoforged", "neoforge", v.getKey(), v.getValue(),
                    "neoforge-" + v.getKey(), NeoForgeMain.class);
        }
        metadata("https://maven.minecraftforge.net/", "net.minecraftforge", "forge", FORGE);
        metadata("https://maven.neoforged.net/releases/", "net.neoforged", "neoforge", NEOFORGE);
    }

    /** A game version's manifest; puts its game jar, libraries, asset index and asset objects. */
    private JSONObject gameVersion(String mc, String released, byte[] gameJar) {
        JSONObject natives = new JSONObject();
        JSONObject classifiers = new JSONObject();
        Map<String, String> nativeFiles = orderedMap("linux", "liblwjgl.so", "windows", "lwjgl.dll", "osx", "liblwjgl.dylib");
        for (Map.Entry<String, String> os : nativeFiles.entrySet()) {
            String classifier = "natives-" + (os.getKey().equals("osx") ? "macos" : os.getKey());
            natives.put(os.getKey(), classifier);
            classifiers.put(classifier, library("org.lwjgl:lwjgl:3.3.3:" + classifier,
                    jar(null, Map.of(os.getValue(), bytes("stand-in native library for " + os.getKey())))));
        }
        // Lists only lwjgl with its natives and java-objc-bridge for osx, where real game
        // manifests list many more libraries. Each natives jar holds one short text file, and the
        // other jars hold no classes.
        JSONArray libraries = new JSONArray()
                .put(new JSONObject().put("name", "org.lwjgl:lwjgl:3.3.3").put("natives", natives)
                        .put("downloads", new JSONObject().put("artifact", library("org.lwjgl:lwjgl:3.3.3", jar(null, Map.of())))
                                .put("classifiers", classifiers)))
                .put(new JSONObject().put("name", "ca.weblite:java-objc-bridge:1.1")
                        .put("downloads", new JSONObject().put("artifact", library("ca.weblite:java-objc-bridge:1.1", jar(null, Map.of()))))
                        .put("rules", rule("os", new JSONObject().put("name", "osx")).getJSONArray("rules")));

        String indexId = mc.substring(0, mc.lastIndexOf('.'));
        JSONObject objects = new JSONObject();
        long totalSize = 0;
        // Only three asset objects are made, and each is a short text rather than the real image,
        // sound list or language file.
        for (String name : List.of("icons/icon_16x16.png", "minecraft/sounds.json", "minecraft/lang/en_us.json")) {
            byte[] object = bytes("stand-in asset " + name + " of index " + indexId);
            String hash = sha1(object);
            put("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, object);
            objects.put(name, new JSONObject().put("hash", hash).put("size", object.length));
            totalSize += object.length;
        }
        byte[] index = bytes(new JSONObject().put("objects", objects));
        JSONObject assetIndex = download("https://piston-meta.mojang.com/v1/packages/" + sha1(index) + "/" + indexId + ".json", index)
                .put("id", indexId).put("totalSize", totalSize + index.length);

        JSONArray game = new JSONArray();
        for (String arg : List.of("--username", "${auth_player_name}", "--version", "${version_name}", "--gameDir", "${game_directory}",
                "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                "--accessToken", "${auth_access_token}", "--userType", "${user_type}", "--versionType", "${version_type}")) {
            game.put(arg);
        }
        game.put(rule("features", new JSONObject().put("is_demo_user", true)).put("value", "--demo"));
        game.put(rule("features", new JSONObject().put("has_custom_resolution", true))
                .put("value", new JSONArray().put("--width").put("${resolution_width}").put("--height").put("${resolution_height}")));
        JSONArray jvm = new JSONArray()
                .put(rule("os", new JSONObject().put("name", "osx")).put("value", new JSONArray().put("-XstartOnFirstThread")))
                .put(rule("os", new JSONObject().put("name", "windows")).put("value", "-Dstandin.os=windows"))
                .put("-Djava.library.path=${natives_directory}")
                .put("-Dminecraft.launcher.brand=${launcher_name}")
                .put("-cp").put("${classpath}");

        return new JSONObject().put("id", mc).put("type", "release").put("time", released).put("releaseTime", released)
                .put("mainClass", GameMain.class.getName())
                .put("arguments", new JSONObject().put("game", game).put("jvm", jvm))
                .put("assetIndex", assetIndex).put("assets", indexId)
                .put("downloads", new JSONObject().put("client",
                        download("https://piston-data.mojang.com/v1/objects/" + sha1(gameJar) + "/client.jar", gameJar)))
                .put("libraries", libraries)
                .put("javaVersion", new JSONObject().put("component", "java-runtime-gamma").put("majorVersion", 17));
    }

    /**
     * Puts a forge or neoforge installer jar holding the profile (versions/<id>/<id>.json) and the
     * loader jar (libraries/<maven path>) that the stand-in installer writes. The loader jar is
     * also served on the maven, as the profile's downloads.artifact names it.
     */
    private void loader(String maven, String group, String artifact, String version, String mc, String id, Class<?> main) {
        String name = group + ":fmlloader:" + version;
        byte[] loaderJar = jar(null, main);
        JSONObject profile = new JSONObject().put("id", id).put("inheritsFrom", mc).put("type", "release")
                .put("releaseTime", GAME_VERSIONS.get(mc)).put("mainClass", main.getName())
                .put("arguments", loaderArguments(artifact, version))
                .put("libraries", new JSONArray().put(new JSONObject().put("name", name)
                        .put("downloads", new JSONObject().put("artifact", library(maven, name, loaderJar)))));
        // The installer jar holds only the profile, the loader jar and the Installer class from
        // stubs.game, far less than the real forge and neoforge installers.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("install/versions/" + id + "/" + id + ".json", bytes(profile));
        entries.put("install/libraries/" + mavenPath(name), loaderJar);
        entries.put(classEntry(Installer.class), classBytes(Installer.class));
        put(maven + group.replace('.', '/') + "/" + artifact + "/" + version + "/" + artifact + "-" + version + "-installer.jar",
                jar(Installer.class.getName(), entries));
    }

    /** maven-metadata.xml listing the given versions. */
    private void metadata(String maven, String group, String artifact, Map<String, String> versions) {
        // Has no latest or lastUpdated element, which these mavens' real metadata files carry.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n  <groupId>" + group
                + "</groupId>\n  <artifactId>" + artifact + "</artifactId>\n  <versioning>\n    <release>"
                + versions.keySet().iterator().next() + "</release>\n    <versions>\n");
        for (String v : versions.keySet()) xml.append("      <version>").append(v).append("</version>\n");
        xml.append("    </versions>\n  </versioning>\n</metadata>\n");
        put(maven + group.replace('.', '/') + "/" + artifact + "/maven-metadata.xml", bytes(xml.toString()));
    }

    /** The loader profile's arguments: game args naming the loader, a jvm property the stand-in game prints. */
    private static JSONObject loaderArguments(String loader, String version) {
        return new JSONObject()
                .put("game", new JSONArray().put("--loader").put(loader).put("--loaderVersion").put(version))
                .put("jvm", new JSONArray().put("-Dstandin.loader=" + loader + " " + version));
    }

    private static JSONObject rule(String key, JSONObject value) {
        return new JSONObject().put("rules", new JSONArray().put(new JSONObject().put("action", "allow").put(key, value)));
    }

    /** downloads entry {path, url, sha1, size} of a library on libraries.minecraft.net; puts the bytes. */
    private JSONObject library(String name, byte[] data) {
        return library("https://libraries.minecraft.net/", name, data);
    }

    private JSONObject library(String maven, String name, byte[] data) {
        return download(maven + mavenPath(name), data).put("path", mavenPath(name));
    }

    /** {url, sha1, size} of the bytes put at url. */
    private JSONObject download(String url, byte[] data) {
        data = put(url, data);
        return new JSONObject().put("url", url).put("sha1", sha1(data)).put("size", data.length);
    }

    /** Keeps the bytes first put at url (a jar built again differs in its timestamps) and returns them. */
    private byte[] put(String url, byte[] data) {
        URI uri = URI.create(url);
        return files.computeIfAbsent(uri.getHost(), h -> new HashMap<>()).computeIfAbsent(uri.getPath(), p -> data);
    }

    /** group:artifact:version[:classifier] -> group/path/artifact/version/artifact-version[-classifier].jar */
    static String mavenPath(String name) {
        String[] p = name.split(":");
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
    }

    private static byte[] jar(String mainClass, Class<?> onlyClass) {
        return jar(mainClass, Map.of(classEntry(onlyClass), classBytes(onlyClass)));
    }

    private static byte[] jar(String mainClass, Map<String, byte[]> entries) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null) manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out, manifest)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(e.getKey()));
                jar.write(e.getValue());
                jar.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String classEntry(Class<?> c) {
        return c.getName().replace('.', '/') + ".class";
    }

    private static byte[] classBytes(Class<?> c) {
        try (InputStream in = GameServers.class.getResourceAsStream("/" + classEntry(c))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(Object text) {
        return (text instanceof JSONObject || text instanceof JSONArray ? text.toString() : (String) text).getBytes(StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> orderedMap(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
