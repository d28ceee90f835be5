package me.solvirel.zernmc.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the launcher, the bootstrap and the diagnostics reach: starts every
 * stand-in of this folder under the host names the code uses (see start.sh).
 *
 * Arguments: --dist DIR (release folder, default dist), --version V (default: Implementation-Version
 * of DIR/bin/zernmclauncher.jar), --keystore FILE and --storepass P (PKCS12, the certificate for
 * HOSTS), --reports DIR (where crash reports and diagnostics uploads go), --admin NAME[:PASSWORD]
 * (more admin accounts; password defaults to the name), --hosts (print HOSTS and exit).
 */
public class StandIns {
    /** Every host name the stand-ins answer for; start.sh maps each to 127.0.0.1. */
    public static final List<String> HOSTS = List.of(
            "api.launcher.example",
            "api.alpha.example", "api.beta.example", "api.gamma.example", "api.delta.example", "api.epsilon.example",
            "api.mirror-a.example", "api.mirror-b.example",
            "api.pl.launcher.example", "api.swe.launcher.example", "api.ru.launcher.example",
            "piston-meta.mojang.com", "piston-data.mojang.com", "libraries.minecraft.net", "resources.download.minecraft.net",
            "meta.fabricmc.net", "maven.fabricmc.net", "maven.minecraftforge.net", "maven.neoforged.net",
            "dns.google", "cloudflare-dns.com");

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        List<String> admins = new java.util.ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--hosts")) {
                HOSTS.forEach(System.out::println);
                return;
            }
            if (args[i].equals("--admin")) admins.add(args[++i]);
            else opt.put(args[i], args[++i]);
        }
        Path dist = Path.of(opt.getOrDefault("--dist", "dist")).toAbsolutePath();
        String version = opt.get("--version");
        if (version == null) {
            try (JarFile jar = new JarFile(dist.resolve("bin/zernmclauncher.jar").toFile())) {
                version = jar.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            } catch (Exception e) {
                version = "1.0.0";
            }
        }

        LauncherServer launcher = LauncherServer.start(1582, dist, version);
        if (opt.containsKey("--reports")) launcher.reportsDir = Files.createDirectories(Path.of(opt.get("--reports")).toAbsolutePath());
        for (String a : admins) launcher.addAccount(a.split(":", 2)[0], a.contains(":") ? a.split(":", 2)[1] : a, 2);
        launcher.mirrors = HOSTS.stream().filter(h -> h.startsWith("api.") && !h.equals("api.launcher.example")).map(h -> "https://" + h).toList();

        Map<String, HttpHandler> routes = new HashMap<>(GameServers.handlers());
        routes.put("dns.google", DnsStandIn.doh());
        routes.put("cloudflare-dns.com", DnsStandIn.doh());
        for (String h : HOSTS) if (h.startsWith("api.")) routes.put(h, launcher.handler());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = opt.getOrDefault("--storepass", "changeit").toCharArray();
        try (InputStream in = Files.newInputStream(Path.of(opt.get("--keystore")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            HttpHandler h = routes.get(host);
            if (h != null) {
                h.handle(ex);
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        plain.createContext("/", launcher.handler());
        plain.setExecutor(Executors.newCachedThreadPool());
        plain.start();

        DnsStandIn.startUdp(53);
        System.out.println("Stand-ins up: https 127.0.0.1:443 " + routes.keySet() + ", http :1582 and :80, dns udp :53; release "
                + dist + " at " + version + ", reports in " + launcher.reportsDir());
    }
}
