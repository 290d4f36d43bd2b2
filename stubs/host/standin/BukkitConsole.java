// Stand-in Bukkit server (no Bukkit server is served here): loads the main class that plugin.yml
// names, as the server would, enables it with a data folder under the run folder, runs its tasks
// on a server thread and async threads, and hands the join event to its @EventHandler methods.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class BukkitConsole extends StandinHost implements Server, BukkitScheduler, PluginManager {

    private final ExecutorService serverThread = Executors.newSingleThreadExecutor();
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private JavaPlugin plugin;

    public BukkitConsole(File runFolder, boolean onlineMode, WebStandin web) {
        super(runFolder, onlineMode, web);
    }

    public static void main(String[] args) throws Exception {
        start(args, (web, online) -> new BukkitConsole(new File("run/bukkit"), online, web));
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    @Override
    public void enable() throws Exception {
        Map<String, Object> description;
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(stream);
        }
        // Loads the main class through this console's own class loader, unlike Bukkit, which gives
        // each plugin jar its own loader.
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, (String) description.get("name"), getDataFolder());
        serverThread.submit(plugin::onEnable).get();
    }

    @Override
    public void disable() {
        plugin.onDisable();
        serverThread.shutdown();
        asyncThreads.shutdown();
    }

    @Override
    protected void fireJoin(String name, InetSocketAddress address, UUID uuid, AtomicReference<String> kick) throws Exception {
        Player player = new Player() {
            public String getName() {
                return name;
            }

            public UUID getUniqueId() {
                return uuid;
            }

            public InetSocketAddress getAddress() {
                return address;
            }

            // Only records the message; unlike Bukkit, the player is not disconnected.
            public void kickPlayer(String message) {
                kick.set(message);
            }

            public void sendMessage(String message) {
                System.out.println("[to " + name + "] " + message);
            }
        };
        serverThread.submit(counted(() -> callEvent(new PlayerJoinEvent(player, name + " joined the game")))).get();
    }

    private void callEvent(Event event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored and listeners are never removed, unlike Bukkit, which
        // unregisters a plugin's listeners when it is disabled.
        listeners.add(listener);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        serverThread.execute(counted(task));
        // Returns an empty task, unlike Bukkit, whose tasks carry an id and can be cancelled.
        return new BukkitTask() { };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        asyncThreads.execute(counted(task));
        return new BukkitTask() { };
    }
}
