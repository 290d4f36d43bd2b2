// Stand-in BungeeCord console (the proxy is not served here): the served PluginManager loads the
// built jar from the plugins folder under the run folder, as the proxy does, and enables it; a join
// fires PostLoginEvent for a stand-in ProxiedPlayer.
package standin;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;

public class BungeeConsole extends StandinHost {

    private final File jar;
    private StandinProxy proxy;

    public BungeeConsole(File runFolder, boolean onlineMode, WebStandin web, File jar) {
        super(runFolder, onlineMode, web);
        this.jar = jar;
    }

    public static void main(String[] args) throws Exception {
        start(args, (web, online) -> new BungeeConsole(new File("run/bungee"), online, web, new File("target/antivpn.jar")));
    }

    public Plugin getPlugin() {
        return proxy.getPluginManager().getPlugin("AntiVPN");
    }

    @Override
    public void enable() throws Exception {
        File plugins = new File(runFolder, "plugins");
        plugins.mkdirs();
        Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        proxy = new StandinProxy(plugins, onlineMode, this::counted);
        proxy.getPluginManager().detectPlugins(plugins);
        proxy.getPluginManager().loadPlugins();
        proxy.getPluginManager().enablePlugins();
    }

    @Override
    public void disable() {
        proxy.stop();
    }

    @Override
    protected void fireJoin(String name, InetSocketAddress address, UUID uuid, AtomicReference<String> kick) {
        // Answers only name, toString, UUID, address and disconnect; any other call throws
        // UnsupportedOperationException, unlike a real ProxiedPlayer.
        ProxiedPlayer player = (ProxiedPlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProxiedPlayer.class}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "getAddress":
                case "getSocketAddress":
                    return address;
                case "disconnect":
                    // Records the reason's legacy text instead of closing a connection.
                    kick.set(((BaseComponent) args[0]).toLegacyText());
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
        proxy.getPluginManager().callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
    }
}
