/*
 * Runs an interactive console. At startup it reports the saved session, the selected API domain
 * and each checked service's state, then reads commands line by line until end of input or exit.
 * Each line is split on whitespace, matched by its first word against USAGE and checked for enough
 * words. Commands that need the server are refused while offline; the rest are dispatched. Results
 * go through print, which shows either the formatted data or the error, and every command shares
 * one static LauncherAPI.
 */
package me.solvirel.zernmc.launcher.ui.cli;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import me.solvirel.zernmc.launcher.api.ApiResponse;
import me.solvirel.zernmc.launcher.api.LauncherAPI;
import me.solvirel.zernmc.launcher.api.auth.AuthService;
import me.solvirel.zernmc.launcher.api.instance.InstanceService;
import me.solvirel.zernmc.launcher.api.launch.LaunchService;
import me.solvirel.zernmc.launcher.auth.AuthManager;
import me.solvirel.zernmc.launcher.utils.DomainSelector;
import me.solvirel.zernmc.launcher.utils.ZHttpClient;

/**
 * Console launcher: one command a line from standard input, each calling one public method of
 * LauncherAPI, InstanceService or LaunchService and printing its data or its error.
 */
public class CLILauncher {

    /** Usage of each command; the number of words is the number of words a command needs. */
    private static final List<String> USAGE = List.of(
            "help", "whoami", "session", "login USER PASSWORD", "register USER PASSWORD", "logout",
            "pass CODE", "list", "show NAME", "exists NAME", "create NAME", "delete NAME", "info NAME",
            "ready NAME", "prepare NAME", "launch NAME", "offline NAME NICK", "stop", "versions",
            "loaders MC LOADER", "packs", "exit");

    /** Commands that talk to the launcher server, refused in offline mode. */
    private static final List<String> ONLINE = List.of("login", "register", "pass", "launch", "packs");

    /**
     * Shared by the startup line and the session command, so both describe a session the same way.
     */
    private static final Function<AuthService.SessionInfo, Object> SESSION = s -> s.getUsername()
            + " (pass active: " + s.isPassActive() + ", role: " + s.getRoleName() + ")";

    private static final LauncherAPI api = new LauncherAPI();

    public static void main(String[] args) throws Exception {
        ApiResponse<AuthService.SessionInfo> session = api.checkSession();
        System.out.println("Session: " + (session.isSuccess() ? SESSION.apply(session.getData()) : "none (" + session.getError() + ")"));
        String domain = DomainSelector.selectBest();
        // A null domain prints the base URL ZHttpClient currently holds.
        System.out.println("API domain: " + (domain != null ? domain : "none reachable, using " + ZHttpClient.getBaseUrl()));
        ZHttpClient.checkAllServicesOnStartup();
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> services = (Map<String, Map<String, Object>>) ZHttpClient.getNetworkStatus().get("services");
        List<String> states = new ArrayList<>();
        services.forEach((name, s) -> states.add(name + " " + s.get("state")));
        System.out.println("Services: " + String.join(", ", states));
        // Only a notice; each online command checks offline mode again when it is typed.
        if (isOfflineMode()) System.out.println("Offline mode: login, register, pass, launch and packs need the server");
        System.out.println("Type help for the commands.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (true) {
            System.out.print("> ");
            System.out.flush();
            // End of input, such as Ctrl-D or a closed pipe, ends main just like exit.
            if ((line = in.readLine()) == null) return;
            String[] a = line.trim().split("\\s+");
            // A blank line trims to an empty string, whose split yields one empty word, so the
            // line is skipped.
            if (a[0].isEmpty()) continue;
            // Only the first word selects the command; words beyond the usage are accepted and
            // ignored.
            String usage = USAGE.stream().filter(u -> u.split(" ")[0].equals(a[0])).findFirst().orElse(null);
            if (usage == null) {
                System.out.println("Unknown command: " + a[0] + " (type help)");
                continue;
            }
            // The usage's word count includes the command: login bob has 2 words against 3 in
            // login USER PASSWORD, so the usage is printed.
            if (a.length < usage.split(" ").length) {
                System.out.println("Usage: " + usage);
                continue;
            }
            // Checked after the word count, so an incomplete online command prints its usage even
            // offline.
            if (ONLINE.contains(a[0]) && isOfflineMode()) {
                System.out.println("Offline mode: " + a[0] + " needs the server"
                        + (a[0].equals("launch") ? "; use offline NAME NICK" : ""));
                continue;
            }
            switch (a[0]) {
                case "help" -> System.out.println("Commands:\n  " + String.join("\n  ", USAGE));
                case "whoami" -> System.out.println(api.isLoggedIn()
                        ? api.getCurrentUsername() + " (pass active: " + AuthManager.hasActivePass() + ")" : "Not logged in");
                case "session" -> print("Session", api.checkSession(), SESSION);
                case "login" -> print("Logged in", api.login(a[1], a[2]), r -> r.getUsername());
                case "register" -> print("Registered", api.register(a[1], a[2]), r -> r.getUsername());
                // Returning null makes print show only the label.
                case "logout" -> print("Logged out", api.logout(), r -> null);
                case "pass" -> print("Pass activated", api.activatePass(a[1]), r -> null);
                case "list" -> print("Instances", api.getAllInstances(), l -> {
                    List<String> rows = new ArrayList<>();
                    l.forEach(i -> rows.add("\n  " + describe(i)));
                    return l.size() + String.join("", rows);
                });
                case "show" -> print("Instance", api.instances().getInstance(a[1]), CLILauncher::describe);
                // The Boolean itself is the data, so false prints as Exists: false rather than the
                // bare label.
                case "exists" -> print("Exists", api.instances().isInstanceExists(a[1]), b -> b);
                case "create" -> print("Created", api.instances().createInstance(a[1]), CLILauncher::describe);
                // Echoes the typed name instead of the response data.
                case "delete" -> print("Deleted", api.instances().deleteInstance(a[1]), b -> a[1]);
                case "info" -> print("Launch info", api.getLaunchInfo(a[1]), i -> i.getName() + " "
                        + i.getMinecraftVersion() + " " + i.getLoaderType() + " " + i.getLoaderVersion()
                        + " assets " + i.getAssetIndex());
                case "ready" -> print("Ready", api.launch().isReady(a[1]), b -> b);
                case "prepare" -> print("Command", api.prepareLaunch(a[1]), p -> {
                    // The value after --accessToken is masked as LaunchService masks it
                    List<String> cmd = new ArrayList<>(p.getCommand());
                    // Starting at 1 keeps i - 1 in range; an --accessToken as the last word has
                    // nothing after it to mask.
                    for (int i = 1; i < cmd.size(); i++)
                        if ("--accessToken".equals(cmd.get(i - 1))) cmd.set(i, "***");
                    return "(in " + p.getWorkingDirectory() + ")\n" + String.join(" ", cmd);
                });
                // Goes through the launch helper so the login and pass checks run before
                // api.launch is called.
                case "launch" -> launch(a[1]);
                case "offline" -> print("Launched", api.launch().launchOffline(a[1], a[2]), CLILauncher::describe);
                // Stops every game process, whatever words follow stop.
                case "stop" -> {
                    LaunchService.killAllProcesses();
                    System.out.println("Stopped all games");
                }
                case "versions" -> print("Versions", api.getMCVersions(), v -> v.size() + ": " + String.join(" ", v));
                case "loaders" -> print("Loader versions", api.getLoaderVersions(a[1], a[2]),
                        v -> v.size() + ": " + String.join(" ", v));
                case "packs" -> print("Packs", api.getZernMCPacks(), l -> {
                    List<String> rows = new ArrayList<>();
                    l.forEach(p -> rows.add("\n  " + p.get("name") + " v" + p.get("version") + " "
                            + p.get("mcVersion") + " " + p.get("loader") + " - " + p.get("description")));
                    return l.size() + String.join("", rows);
                });
                case "exit" -> {
                    return;
                }
            }
        }
    }

    /** The same gate as JFXLauncher.handleLaunch: logged in, and a server pack needs an active pass. */
    private static void launch(String name) {
        // Checks run in order: login, then the instance must exist, then the pass check, which
        // applies only to server packs, so other instances launch without a pass.
        if (!api.isLoggedIn()) {
            System.out.println("Error: Not authenticated");
            return;
        }
        ApiResponse<InstanceService.InstanceInfo> instance = api.instances().getInstance(name);
        if (!instance.isSuccess()) {
            System.out.println("Error: " + instance.getError());
            return;
        }
        if (instance.getData().isServerPack() && !AuthManager.hasActivePass()) {
            System.out.println("Error: Server pack requires an active pass");
            return;
        }
        print("Launched", api.launch(name), CLILauncher::describe);
    }

    private static boolean isOfflineMode() {
        // The zernmc.offline system property forces offline mode whatever the network state.
        if ("true".equalsIgnoreCase(System.getProperty("zernmc.offline", "false"))) return true;
        // Before the network is initialized this reports online, so an unknown server state does
        // not block commands.
        return ZHttpClient.isNetworkInitialized() && !ZHttpClient.isZernServerHealthy();
    }

    /**
     * A null version shows as -, a null loader version is left out, and a server pack adds its
     * pack name and v plus the server version inside the brackets.
     */
    private static String describe(InstanceService.InstanceInfo i) {
        return i.getName() + " " + (i.getVersion() != null ? i.getVersion() : "-") + " " + i.getLoaderType()
                + (i.getLoaderVersion() != null ? " " + i.getLoaderVersion() : "") + " [" + i.getCategory()
                + (i.isServerPack() ? " " + i.getServerPackName() + " v" + i.getServerVersion() : "") + "]";
    }

    private static String describe(LaunchService.ProcessInfo p) {
        return p.getInstanceName() + " pid " + p.getPid() + " " + p.getStatus();
    }

    /** Prints "label: data" (just the label when data gives null) on success, "Error: message" otherwise. */
    private static <T> void print(String label, ApiResponse<T> r, Function<T, Object> data) {
        // The data function runs only on success, so it never receives the data of a failed
        // response.
        Object d = r.isSuccess() ? data.apply(r.getData()) : null;
        System.out.println(!r.isSuccess() ? "Error: " + r.getError() : d == null ? label : label + ": " + d);
    }
}
