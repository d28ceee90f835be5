/*
 * Serves the documented routes in memory from one JDK HttpServer whose cached thread pool runs
 * each request. The handler reads the whole request body first. Release files and release metadata
 * are read from disk outside any lock. Every other route runs inside synchronized(this), the same
 * monitor that the public synchronized methods take, so all maps and accounts change under one
 * lock. The Bearer token is looked up in the tokens map to find the caller's Account, and deleting
 * a user drops that user's tokens and its names from the other accounts' friend and request sets.
 * Any exception becomes a 500 JSON error, and the exchange is closed in a finally block.
 */
package me.solvirel.zernmc.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the launcher server (https://api.launcher.example, its mirrors, and the direct API on
 * port 1582 that the diagnostics use). Accounts, packs, news, friends, playtime and the mod whitelist
 * are held in memory; the launcher release is read from a folder; crash reports and diagnostics
 * uploads are written to a folder ({@link #reportsDir()}).
 *
 * Formats (JSON unless said; routes under /api/ and /admin/ need "Authorization: Bearer TOKEN",
 * /admin/ an admin; their answers are {success:true, data:...} or {success:false, error:"..."}):
 * <pre>
 * GET  /launcher/version                {version}
 * GET  /launcher/mirrors                {mirrors:[{url}]}
 * GET  /launcher/meta/{v}               {version, files:[{path, hash:"sha256:HEX", size}]}
 * GET  /launcher/file/{v}/{path}, /launcher/download/jar (bin/zernmclauncher.jar), /launcher/download/exe (zernmc.exe)
 * GET  /launcher/ip                     {ip}   (the caller's address)
 * POST /launcher/crash-report (JSON), /diag/upload?name=N (text)   kept as files in reportsDir
 * POST /auth/register {username,password}   {success:true} | 409 taken | 400 empty
 * POST /auth/login {username,password}      {token, username, uuid, role, role_name, pass_active} | 401
 * GET  /auth/me                             {username, uuid, role, role_name, pass_active} | 401
 * POST /auth/pass/activate {pass_code}      always 403 {error:"Invalid pass code"}
 * GET  /news                                {news:[{id, title, text, date}]} newest first
 * GET  /packs                               {packs:[{name, displayName, version, minecraft_version, loader_type, loader_version, description}]}
 * GET  /packs/{name}/manifest               {name, version, minecraft_version, loader_type, loader_version,
 *                                            files:[{path, sha256, size}], presets:[{id, name, files:[...]}]}
 * GET  /packs/{name}/files/{path}, /packs/{name}/presets/{id}/files/{path}   bytes
 * GET  /whitelist/mods                      text lines name::size::hash (hash = sha256 hex)
 * GET  /whitelist/mods/{hash}/{name}        bytes
 * GET  /api/friends/list                    data:[{username, status, instance}]
 * GET  /api/friends/requests                data:[{username}] (requests to the caller)
 * POST /api/friends/add|accept|remove {username}, /api/friends/status {status, instance}
 * POST /api/playtime/sync {instance, seconds}; GET /api/playtime/stats   data:{total_seconds, instances:{name:seconds}}
 * GET  /admin/users                         data:[{username, uuid, role, role_name, pass_active}]
 * POST /admin/users/{name}/delete (or DELETE /admin/users/{name})
 * GET  /admin/whitelist/mods                data:[{name, size, hash}]
 * POST /admin/whitelist/mods                multipart/form-data, part "file" with its filename
 * POST /admin/whitelist/mods/{hash}/delete (or DELETE /admin/whitelist/mods/{hash})
 * GET  /admin/reports                       data:[{name, size}];  GET /admin/reports/{name}  text
 * POST /admin/packs/{name}/publish          data:{name, version}
 * </pre>
 * Roles: 0 "user", 2 "admin". Account "admin" (password "admin") is an admin from the start.
 */
public class LauncherServer {
    /** The game and fabric loader versions the stand-in packs are built for (served by GameServers). */
    static final String PACK_MC = GameServers.GAME_VERSIONS.keySet().iterator().next(), PACK_LOADER = GameServers.FABRIC_LOADERS.get(0);

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path releaseDir;
    private final String version;
    private HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    Path reportsDir;
    /** Mirror base URLs /launcher/mirrors gives; the server's own URL unless set. */
    List<String> mirrors;

    private final Map<String, Account> accounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Account> tokens = new TreeMap<>();
    private final Map<String, Pack> packs = new LinkedHashMap<>();
    private final Map<String, Mod> whitelist = new LinkedHashMap<>();
    private final List<Map<String, Object>> news = new ArrayList<>();

    private static class Account {
        String username, password, uuid = UUID.randomUUID().toString(), status = "offline", instance = "";
        int role;
        boolean passActive;
        final Set<String> friends = new LinkedHashSet<>(), requests = new LinkedHashSet<>();
        final Map<String, Long> playtime = new TreeMap<>();
    }

    private static class Pack {
        String name, displayName, description;
        int version = 1;
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> presetNames = new LinkedHashMap<>();
        final Map<String, Map<String, byte[]>> presets = new LinkedHashMap<>();
    }

    private record Mod(String name, byte[] bytes, String hash) {}

    private record Reply(int code, String type, byte[] body) {}

    private LauncherServer(Path releaseDir, String version) throws IOException {
        this.releaseDir = releaseDir;
        this.version = version;
        this.reportsDir = Files.createTempDirectory("zernmc-reports");
        addAccount("admin", "admin", 2);
        news("Launcher " + version, "Launcher version " + version + " is out.");

        Pack p = new Pack();
        p.name = "zern-survival";
        p.displayName = "Zern Survival";
        p.description = "Survival on fabric " + PACK_LOADER + " for " + PACK_MC + " with Zern Core";
        p.files.put("mods/zern-core.jar", modJar("zern-core", "Zern Core"));
        p.files.put("config/zern-core.toml", packConfig(p));
        p.presetNames.put("default", "Default");
        p.presets.put("default", Map.of("config/zern-preset.toml", text("preset = \"default\"\nrender_distance = 12\n")));
        p.presetNames.put("lite", "Lite (weak PCs)");
        p.presets.put("lite", Map.of("config/zern-preset.toml", text("preset = \"lite\"\nrender_distance = 6\n")));
        packs.put(p.name, p);
        news(p.displayName + " v1", p.displayName + " is open.");

        addWhitelistMod("zern-minimap.jar", modJar("zern-minimap", "Zern Minimap"));
    }

    /** Starts the stand-in over plain HTTP on 127.0.0.1:port (0 = a free port), serving releaseDir at version. */
    public static LauncherServer start(int port, Path releaseDir, String version) throws IOException {
        LauncherServer s = new LauncherServer(releaseDir, version);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s.handler());
        s.server.setExecutor(s.pool);
        s.server.start();
        s.mirrors = List.of(s.url());
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdown();
    }

    public HttpHandler handler() {
        return this::handle;
    }

    /** Where received crash reports (crash_*.json) and diagnostics uploads (under their given name) are written. */
    public Path reportsDir() {
        return reportsDir;
    }

    /** Gives the user an active pass (no route does). */
    public synchronized void grantPass(String username) {
        accounts.get(username).passActive = true;
    }

    /** Serves the next version of a pack: version + 1, its config file changed. */
    public synchronized void publishPackVersion(String pack) {
        Pack p = packs.get(pack);
        p.version++;
        p.files.put("config/zern-core.toml", packConfig(p));
        news(p.displayName + " v" + p.version, p.displayName + " was updated to version " + p.version + ".");
    }

    synchronized void addAccount(String username, String password, int role) {
        Account a = new Account();
        a.username = username;
        a.password = password;
        a.role = role;
        accounts.put(username, a);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply r;
            if (path.startsWith("/launcher/file/") || path.startsWith("/launcher/download/")) {
                serveRelease(ex, path);
                return;
            } else if (path.startsWith("/launcher/meta/")) {
                r = meta(path.substring("/launcher/meta/".length()));
            } else {
                synchronized (this) {
                    r = route(ex, path, body);
                }
            }
            send(ex, r);
        } catch (Exception e) {
            send(ex, json(500, Map.of("success", false, "error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String path, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        JsonObject in = parse(body);
        Account me = account(ex);
        switch (path) {
            case "/launcher/version": return json(200, Map.of("version", version));
            case "/launcher/mirrors": return json(200, Map.of("mirrors", mirrors.stream().map(u -> Map.of("url", u)).toList()));
            case "/launcher/ip": return json(200, Map.of("ip", ex.getRemoteAddress().getAddress().getHostAddress()));
            case "/launcher/crash-report":
                String crash = "crash_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")) + ".json";
                Files.write(reportsDir.resolve(crash), body);
                return json(200, Map.of("success", true, "name", crash));
            case "/diag/upload":
                String query = ex.getRequestURI().getQuery();
                String name = query != null && query.startsWith("name=") ? query.substring(5) : "";
                if (!name.matches("[\\w.-]+") || name.startsWith(".")) return error(400, "Bad name");
                Files.write(reportsDir.resolve(name), body);
                return json(200, Map.of("success", true, "name", name));
            case "/auth/register":
                String user = str(in, "username"), pass = str(in, "password");
                if (user.isBlank() || pass.isEmpty()) return error(400, "Username and password are required");
                if (accounts.containsKey(user)) return error(409, "Username is already taken");
                addAccount(user, pass, 0);
                return json(200, Map.of("success", true));
            case "/auth/login":
                Account a = accounts.get(str(in, "username"));
                if (a == null || !a.password.equals(str(in, "password"))) return error(401, "Invalid username or password");
                byte[] seed = new byte[16];
                RANDOM.nextBytes(seed);
                String token = HexFormat.of().formatHex(seed);
                tokens.put(token, a);
                Map<String, Object> login = new LinkedHashMap<>(Map.of("token", token));
                login.putAll(info(a));
                return json(200, login);
            case "/auth/me":
                return me == null ? error(401, "Invalid token") : json(200, info(me));
            case "/auth/pass/activate": return error(403, "Invalid pass code");
            case "/news": return json(200, Map.of("news", news));
            case "/packs":
                List<Map<String, Object>> list = new ArrayList<>();
                for (Pack p : packs.values())
                    list.add(Map.of("name", p.name, "displayName", p.displayName, "version", p.version, "minecraft_version", PACK_MC,
                            "loader_type", "fabric", "loader_version", PACK_LOADER, "description", p.description));
                return json(200, Map.of("packs", list));
            case "/whitelist/mods":
                StringBuilder sb = new StringBuilder();
                for (Mod m : whitelist.values()) sb.append(m.name).append("::").append(m.bytes.length).append("::").append(m.hash).append('\n');
                return new Reply(200, "text/plain; charset=utf-8", text(sb.toString()));
        }
        String[] parts = path.substring(1).split("/", -1);
        if (path.startsWith("/packs/") && parts.length >= 3) return pack(packs.get(parts[1]), parts);
        if (path.startsWith("/whitelist/mods/") && parts.length == 4) {
            Mod m = whitelist.get(parts[2]);
            return m == null || !m.name.equals(parts[3]) ? error(404, "No such mod") : new Reply(200, "application/java-archive", m.bytes);
        }
        if (path.startsWith("/api/") || path.startsWith("/admin/")) {
            if (me == null) return error(401, "Not authenticated");
            if (path.startsWith("/api/friends/")) return friends(me, parts[2], in);
            if (path.startsWith("/api/playtime/")) return playtime(me, parts[2], in);
            if (path.startsWith("/admin/")) {
                if (me.role < 2) return error(403, "Forbidden");
                boolean delete = "DELETE".equals(method) || path.endsWith("/delete");
                return admin(ex, List.of(parts).subList(1, parts.length - (path.endsWith("/delete") ? 1 : 0)), delete, body);
            }
        }
        return error(404, "Not found");
    }

    private Reply pack(Pack p, String[] parts) {
        if (p == null) return error(404, "No such pack");
        if (parts[2].equals("manifest") && parts.length == 3) {
            List<Map<String, Object>> presets = new ArrayList<>();
            p.presets.forEach((id, files) -> presets.add(Map.of("id", id, "name", p.presetNames.get(id), "files", entries(files))));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", p.name);
            m.put("version", p.version);
            m.put("minecraft_version", PACK_MC);
            m.put("loader_type", "fabric");
            m.put("loader_version", PACK_LOADER);
            m.put("files", entries(p.files));
            m.put("presets", presets);
            return json(200, m);
        }
        byte[] bytes = null;
        if (parts[2].equals("files")) bytes = p.files.get(join(parts, 3));
        else if (parts[2].equals("presets") && parts.length > 5 && parts[4].equals("files") && p.presets.containsKey(parts[3]))
            bytes = p.presets.get(parts[3]).get(join(parts, 5));
        return bytes == null ? error(404, "No such file") : new Reply(200, "application/octet-stream", bytes);
    }

    private Reply friends(Account me, String action, JsonObject in) {
        Account other = accounts.get(str(in, "username"));
        switch (action) {
            case "list":
                List<Map<String, Object>> list = new ArrayList<>();
                for (String f : me.friends) list.add(Map.of("username", f, "status", accounts.get(f).status, "instance", accounts.get(f).instance));
                return ok(list);
            case "requests": return ok(me.requests.stream().map(r -> Map.of("username", r)).toList());
            case "status":
                me.status = str(in, "status").isBlank() ? "offline" : str(in, "status");
                me.instance = str(in, "instance");
                return ok(Map.of("status", me.status, "instance", me.instance));
        }
        if (other == null) return error(404, "No such user");
        switch (action) {
            case "add":
                if (other == me) return error(400, "You cannot add yourself");
                if (me.friends.contains(other.username)) return error(409, "Already friends");
                if (me.requests.contains(other.username)) return friends(me, "accept", in);
                other.requests.add(me.username);
                return ok(Map.of("message", "Friend request sent to " + other.username));
            case "accept":
                if (!me.requests.remove(other.username)) return error(404, "No request from " + other.username);
                me.friends.add(other.username);
                other.friends.add(me.username);
                return ok(Map.of("message", other.username + " is now your friend"));
            case "remove":
                boolean removed = me.friends.remove(other.username) | me.requests.remove(other.username) | other.requests.remove(me.username);
                other.friends.remove(me.username);
                return removed ? ok(Map.of("message", other.username + " removed")) : error(404, other.username + " is not your friend");
        }
        return error(404, "Not found");
    }

    private Reply playtime(Account me, String action, JsonObject in) {
        if (action.equals("sync")) {
            long seconds = in.has("seconds") ? in.get("seconds").getAsLong() : 0;
            if (str(in, "instance").isBlank() || seconds <= 0) return error(400, "instance and seconds > 0 are required");
            me.playtime.merge(str(in, "instance"), seconds, Long::sum);
        } else if (!action.equals("stats")) {
            return error(404, "Not found");
        }
        return ok(Map.of("total_seconds", me.playtime.values().stream().mapToLong(Long::longValue).sum(), "instances", me.playtime));
    }

    /** p: the path after /admin, without a trailing "delete". */
    private Reply admin(HttpExchange ex, List<String> p, boolean delete, byte[] body) throws Exception {
        String what = String.join("/", p.subList(0, Math.min(2, p.size())));
        if (p.size() == 1 && p.get(0).equals("users") && !delete) return ok(accounts.values().stream().map(this::info).toList());
        if (p.size() == 2 && p.get(0).equals("users") && delete) {
            Account a = accounts.remove(p.get(1));
            if (a == null) return error(404, "No such user");
            tokens.values().removeIf(t -> t == a);
            for (Account o : accounts.values()) {
                o.friends.remove(a.username);
                o.requests.remove(a.username);
            }
            return ok(Map.of("message", a.username + " deleted"));
        }
        if (what.equals("whitelist/mods") && p.size() == 2 && !delete) {
            if (!ex.getRequestMethod().equals("POST")) return ok(whitelist.values().stream().map(m -> Map.of("name", m.name, "size", m.bytes.length, "hash", m.hash)).toList());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Mod m = type != null && type.contains("boundary=") ? upload(body, type.substring(type.indexOf("boundary=") + 9)) : null;
            if (m == null) return error(400, "Expected multipart/form-data with a file");
            return ok(Map.of("name", m.name, "size", m.bytes.length, "hash", m.hash));
        }
        if (what.equals("whitelist/mods") && p.size() == 3 && delete) {
            Mod m = whitelist.remove(p.get(2));
            return m == null ? error(404, "No such mod") : ok(Map.of("message", m.name + " deleted"));
        }
        if (p.size() >= 1 && p.get(0).equals("reports") && !delete) {
            if (p.size() == 1) {
                List<Map<String, Object>> list = new ArrayList<>();
                try (Stream<Path> files = Files.list(reportsDir)) {
                    for (Path f : files.sorted().toList()) list.add(Map.of("name", f.getFileName().toString(), "size", Files.size(f)));
                }
                return ok(list);
            }
            Path f = reportsDir.resolve(p.get(1)).normalize();
            if (p.size() != 2 || !f.getParent().equals(reportsDir.normalize()) || !Files.isRegularFile(f)) return error(404, "No such report");
            return new Reply(200, "text/plain; charset=utf-8", Files.readAllBytes(f));
        }
        if (p.size() == 3 && p.get(0).equals("packs") && p.get(2).equals("publish") && packs.containsKey(p.get(1))) {
            publishPackVersion(p.get(1));
            return ok(Map.of("name", p.get(1), "version", packs.get(p.get(1)).version));
        }
        return error(404, "Not found");
    }

    /** The part "file" of a multipart body, added to the whitelist. */
    private Mod upload(byte[] body, String boundary) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int part = s.indexOf("name=\"file\"");
        int nameAt = s.indexOf("filename=\"", part);
        int start = s.indexOf("\r\n\r\n", part);
        int end = s.indexOf("\r\n--" + boundary, start);
        if (part < 0 || nameAt < 0 || start < 0 || end < 0) return null;
        String filename = s.substring(nameAt + 10, s.indexOf('"', nameAt + 10));
        filename = new String(filename.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        if (!filename.matches("[^/\\\\]+") || filename.startsWith(".")) return null;
        return addWhitelistMod(filename, s.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
    }

    private Mod addWhitelistMod(String name, byte[] bytes) {
        Mod m = new Mod(name, bytes, sha256(bytes));
        whitelist.put(m.hash, m);
        return m;
    }

    private Reply meta(String v) throws IOException {
        if (!v.equals(version)) return error(404, "No release " + v);
        List<Map<String, Object>> files = new ArrayList<>();
        if (releaseDir != null && Files.isDirectory(releaseDir)) {
            try (Stream<Path> walk = Files.walk(releaseDir)) {
                for (Path f : walk.filter(Files::isRegularFile).sorted().toList())
                    files.add(Map.of("path", releaseDir.relativize(f).toString().replace('\\', '/'),
                            "hash", "sha256:" + sha256(Files.readAllBytes(f)), "size", Files.size(f)));
            }
        }
        return json(200, Map.of("version", version, "files", files));
    }

    private void serveRelease(HttpExchange ex, String path) throws IOException {
        String rel = null;
        if (path.equals("/launcher/download/jar")) rel = "bin/zernmclauncher.jar";
        else if (path.equals("/launcher/download/exe")) rel = "zernmc.exe";
        else if (path.startsWith("/launcher/file/" + version + "/")) rel = path.substring(("/launcher/file/" + version + "/").length());
        Path f = rel == null || releaseDir == null ? null : releaseDir.resolve(rel).normalize();
        if (f == null || !f.startsWith(releaseDir.normalize()) || !Files.isRegularFile(f)) {
            send(ex, error(404, "No such file"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(f) == 0 ? -1 : Files.size(f));
        Files.copy(f, ex.getResponseBody());
    }

    private Account account(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
    }

    private Map<String, Object> info(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("username", a.username);
        m.put("uuid", a.uuid);
        m.put("role", a.role);
        m.put("role_name", a.role >= 2 ? "admin" : "user");
        m.put("pass_active", a.passActive);
        return m;
    }

    private void news(String title, String text) {
        news.add(0, Map.of("id", news.size() + 1, "title", title, "text", text, "date", LocalDate.now().toString()));
    }

    private static byte[] packConfig(Pack p) {
        return text("# " + p.name + " config\npack_version = " + p.version + "\nminecraft = \"" + PACK_MC + "\"\n");
    }

    /** A fabric mod jar holding only its fabric.mod.json (fixed entry times, so its hash is the same each start). */
    private static byte[] modJar(String id, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            JsonObject json = new JsonObject();
            json.addProperty("schemaVersion", 1);
            json.addProperty("id", id);
            json.addProperty("version", "1.0.0");
            json.addProperty("name", name);
            json.addProperty("environment", "*");
            JsonObject depends = new JsonObject();
            depends.addProperty("fabricloader", ">=" + PACK_LOADER);
            depends.addProperty("minecraft", PACK_MC);
            json.add("depends", depends);
            for (String[] e : new String[][]{{"META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n\r\n"}, {"fabric.mod.json", json.toString()}}) {
                ZipEntry entry = new ZipEntry(e[0]);
                entry.setTime(315532800000L);
                zip.putNextEntry(entry);
                zip.write(text(e[1]));
            }
        }
        return out.toByteArray();
    }

    private static List<Map<String, Object>> entries(Map<String, byte[]> files) {
        List<Map<String, Object>> list = new ArrayList<>();
        files.forEach((path, bytes) -> list.add(Map.of("path", path, "sha256", sha256(bytes), "size", bytes.length)));
        return list;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject parse(byte[] body) {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject in, String key) {
        return in.has(key) && in.get(key).isJsonPrimitive() ? in.get(key).getAsString().trim() : "";
    }

    private static String join(String[] parts, int from) {
        return String.join("/", List.of(parts).subList(Math.min(from, parts.length), parts.length));
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Reply ok(Object data) {
        return json(200, Map.of("success", true, "data", data));
    }

    private static Reply error(int code, String message) {
        return json(code, Map.of("success", false, "error", message));
    }

    private static Reply json(int code, Object o) {
        return new Reply(code, "application/json; charset=utf-8", text(GSON.toJson(o)));
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
    }
}
