// Stand-in host console, shared by the Bukkit and BungeeCord stand-ins (neither host is served
// here): enables the plug-in, then reads "join <name> <address> [uuid]" lines and prints whether
// the player stayed or the kick message. End of input disables the plug-in.
// Start: BukkitConsole|BungeeConsole [--online] [--listen=<address>:<port>]...
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

public abstract class StandinHost {

    protected final File runFolder;
    protected final boolean onlineMode;
    protected final WebStandin web;
    // Tasks queued or running on the host's scheduler; a join is over when none is left.
    private final AtomicInteger pending = new AtomicInteger();
    // Kept open for the whole run, for the port probe to find.
    private static final List<ServerSocket> listening = new ArrayList<>();

    protected StandinHost(File runFolder, boolean onlineMode, WebStandin web) {
        this.runFolder = runFolder;
        this.onlineMode = onlineMode;
        this.web = web;
        System.setProperty("antivpn.proxycheck.url", web.url() + "/v2/");
        System.setProperty("antivpn.profile.url", web.url() + "/users/profiles/minecraft/");
    }

    public abstract void enable() throws Exception;

    public abstract void disable();

    // Fires the host's join event for a stand-in player that puts its kick message into kick.
    protected abstract void fireJoin(String name, InetSocketAddress address, UUID uuid, AtomicReference<String> kick) throws Exception;

    public File getDataFolder() {
        return new File(runFolder, "plugins/AntiVPN");
    }

    // Returns the kick message without colour codes, or null when the player stayed.
    public String join(String name, String address, UUID uuid) throws Exception {
        AtomicReference<String> kick = new AtomicReference<>();
        fireJoin(name, new InetSocketAddress(InetAddress.getByName(address), 25565), uuid == null ? defaultUuid(name) : uuid, kick);
        for (long end = System.currentTimeMillis() + 60000; pending.get() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        return kick.get() == null ? null : kick.get().replaceAll("§.", "");
    }

    // The id the host would give: name-based offline, the profile lookup's online.
    public UUID defaultUuid(String name) {
        return onlineMode ? web.profileId(name) : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    protected Runnable counted(Runnable task) {
        pending.incrementAndGet();
        return () -> {
            try {
                task.run();
            } finally {
                pending.decrementAndGet();
            }
        };
    }

    public void console(BufferedReader in, PrintStream out) throws Exception {
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 3 || words.length > 4 || !words[0].equals("join")) {
                out.println("Usage: join <name> <address> [uuid]");
                continue;
            }
            try {
                String kick = join(words[1], words[2], words.length == 4 ? UUID.fromString(words[3]) : null);
                out.println(kick == null ? words[1] + " stayed" : words[1] + " was kicked: " + kick);
            } catch (IllegalArgumentException | java.net.UnknownHostException exception) {
                out.println("Not a player: " + exception.getMessage());
            }
        }
        disable();
    }

    static void start(String[] args, BiFunction<WebStandin, Boolean, StandinHost> hosts) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        boolean online = false;
        for (String arg : args) {
            if (arg.equals("--online")) {
                online = true;
            } else if (arg.startsWith("--listen=")) {
                String[] at = arg.substring(9).split(":");
                listening.add(new ServerSocket());
                listening.get(listening.size() - 1).bind(new InetSocketAddress(at[0], Integer.parseInt(at[1])));
                System.out.println("Listening on " + at[0] + ":" + at[1]);
            }
        }
        WebStandin web = new WebStandin(25580);
        StandinHost host = hosts.apply(web, online);
        host.enable();
        System.out.println("Plug-in enabled, data folder " + host.getDataFolder() + ", online mode " + online);
        System.out.println("Webhook stand-in: " + web.url() + "/webhook (set Url in config.yml to it)");
        System.out.println("Type: join <name> <address> [uuid]");
        host.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        web.stop();
    }
}
