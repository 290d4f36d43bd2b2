/*
 * Bukkit entry point that wires every helper of the anti-VPN check into one object graph. onEnable
 * builds each helper with this plugin, so a later helper reaches an earlier one through the
 * getters below. The order matters because a constructor may use a getter at once: CreateUserdata
 * reports a failed file creation through getRandomUtils. Settings go into CreateConf's static
 * fields before any fetcher or checker exists, and the listener is registered last.
 */
package bukkit.chronantivpn.hu;

import bukkit.chronantivpn.hu.checker.AddressLimiterChecker;
import bukkit.chronantivpn.hu.checker.IPChecker;
import bukkit.chronantivpn.hu.checker.VPNChecker;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;
import bukkit.chronantivpn.hu.fetcher.SocketFetcher;
import bukkit.chronantivpn.hu.fetcher.UuidFetcher;
import bukkit.chronantivpn.hu.listener.JoinListener;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;
import bukkit.chronantivpn.hu.webhook.DiscordNotification;

import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The start that the Bukkit server calls. Builds the helpers, the settings, the fetchers and the
 * checkers in the order their constructors need them, then registers the join check.
 */
public class Main extends JavaPlugin {

    private RandomUtils randomUtils;
    private TaskUtils taskUtils;
    private ConsoleUtils consoleUtils;
    private CreateUserdata createUserdata;
    private JsonFetcher jsonFetcher;
    private UuidFetcher uuidFetcher;
    private SocketFetcher socketFetcher;
    private IPChecker ipChecker;
    private VPNChecker vpnChecker;
    private AddressLimiterChecker addressLimiterChecker;
    private DiscordNotification discordNotification;

    @Override
    public void onEnable() {
        // Built first because CreateUserdata's constructor reports errors through getRandomUtils,
        // which would still return null if this came later.
        randomUtils = new RandomUtils(this);
        taskUtils = new TaskUtils(this);
        // RandomUtils.sendConsoleError writes through this logger wrapper, so it must exist before
        // anything can report an error.
        consoleUtils = new ConsoleUtils(getLogger());
        // Fills the static settings that the fetchers and checkers built below may read.
        CreateConf.loadConf(this);
        createUserdata = new CreateUserdata(this);
        jsonFetcher = new JsonFetcher(this);
        // The server's online-mode flag is read once, when the plugin is enabled.
        uuidFetcher = new UuidFetcher(this, getServer().getOnlineMode());
        socketFetcher = new SocketFetcher(this);
        ipChecker = new IPChecker(this);
        vpnChecker = new VPNChecker(this);
        addressLimiterChecker = new AddressLimiterChecker(this);
        discordNotification = new DiscordNotification(this);
        // Registered last, so a join event can only reach JoinListener once every getter above
        // returns a built object.
        getServer().getPluginManager().registerEvents(new JoinListener(this), this);
    }

    public RandomUtils getRandomUtils() {
        return randomUtils;
    }

    public TaskUtils getTaskUtils() {
        return taskUtils;
    }

    public ConsoleUtils getConsoleUtils() {
        return consoleUtils;
    }

    public CreateUserdata getCreateUserdata() {
        return createUserdata;
    }

    public JsonFetcher getJsonFetcher() {
        return jsonFetcher;
    }

    public UuidFetcher getUuidFetcher() {
        return uuidFetcher;
    }

    public SocketFetcher getSocketFetcher() {
        return socketFetcher;
    }

    public IPChecker getIPChecker() {
        return ipChecker;
    }

    public VPNChecker getVPNChecker() {
        return vpnChecker;
    }

    public AddressLimiterChecker getAddressLimiterChecker() {
        return addressLimiterChecker;
    }

    public DiscordNotification getDiscordNotification() {
        return discordNotification;
    }
}
