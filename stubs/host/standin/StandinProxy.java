// Stand-in BungeeCord proxy (the proxy itself is not served here; its API is): a ProxyServer with
// the served PluginManager, a plugins folder, a logger, online mode and a TaskScheduler whose
// runAsync runs tasks on async threads. Members the plug-in and the PluginManager do not use throw.
package standin;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Hands out the plugins folder, online flag, logger and PluginManager fixed at construction, and
 * differs from BungeeCord mainly in getConfig and the scheduler, which answer only what the
 * plug-in path needs.
 */
public class StandinProxy extends ProxyServer {

    private final File pluginsFolder;
    private final boolean onlineMode;
    private final UnaryOperator<Runnable> counted;
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool();
    private final PluginManager pluginManager;
    private final TaskScheduler scheduler = new Scheduler();

    public StandinProxy(File pluginsFolder, boolean onlineMode, UnaryOperator<Runnable> counted) {
        this.pluginsFolder = pluginsFolder;
        this.onlineMode = onlineMode;
        this.counted = counted;
        this.pluginManager = new PluginManager(this);
        // The PluginManager logs through the proxy instance, which can be set once a run.
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(this);
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ProxyConfig getConfig() {
        // Builds a new dynamic proxy on each call that answers only isOnlineMode; any other
        // ProxyConfig getter throws, where BungeeCord returns its configured values.
        return (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProxyConfig.class}, (proxy, method, args) -> {
            if (method.getName().equals("isOnlineMode")) {
                return onlineMode;
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    public void stop() {
        pluginManager.getPlugins().forEach(Plugin::onDisable);
        asyncThreads.shutdown();
    }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not used by the stand-in");
    }

    public String getName() { throw unused(); }
    public String getVersion() { throw unused(); }
    public String getTranslation(String name, Object... args) { throw unused(); }
    public Collection<ProxiedPlayer> getPlayers() { throw unused(); }
    public ProxiedPlayer getPlayer(String name) { throw unused(); }
    public ProxiedPlayer getPlayer(UUID uuid) { throw unused(); }
    public Map<String, ServerInfo> getServers() { throw unused(); }
    public ServerInfo getServerInfo(String name) { throw unused(); }
    public ConfigurationAdapter getConfigurationAdapter() { throw unused(); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unused(); }
    public ReconnectHandler getReconnectHandler() { throw unused(); }
    public void setReconnectHandler(ReconnectHandler handler) { throw unused(); }
    public void stop(String reason) { throw unused(); }
    public void registerChannel(String channel) { throw unused(); }
    public void unregisterChannel(String channel) { throw unused(); }
    public Collection<String> getChannels() { throw unused(); }
    public String getGameVersion() { throw unused(); }
    public int getProtocolVersion() { throw unused(); }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unused(); }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unused(); }
    public CommandSender getConsole() { throw unused(); }
    public int getOnlineCount() { throw unused(); }
    public void broadcast(String message) { throw unused(); }
    public void broadcast(BaseComponent... message) { throw unused(); }
    public void broadcast(BaseComponent message) { throw unused(); }
    public Collection<String> getDisabledCommands() { throw unused(); }
    public Collection<ProxiedPlayer> matchPlayer(String match) { throw unused(); }
    public Title createTitle() { throw unused(); }
    public ProxyServer.Unsafe unsafe() { throw unused(); }

    private class Scheduler implements TaskScheduler {

        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            asyncThreads.execute(counted.apply(task));
            // Returns null, unlike BungeeCord, whose runAsync returns a ScheduledTask, so a caller
            // that keeps the result has nothing to cancel.
            return null;
        }

        public void cancel(int id) { throw unused(); }
        public void cancel(ScheduledTask task) { throw unused(); }
        public int cancel(Plugin plugin) { throw unused(); }
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { throw unused(); }
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) { throw unused(); }
        public TaskScheduler.Unsafe unsafe() { throw unused(); }
    }
}
