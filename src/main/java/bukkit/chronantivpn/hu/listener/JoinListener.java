/*
 * Decides whether a joining player may stay. onPlayerJoin hands the player's socket address to
 * IPChecker.getHostAddress with a callback, and checkPlayer receives the resolved address string.
 * Several checks run before the JSON lookup, then the lookup's VPN, country and country-change
 * verdicts, and the first failure ends the method. kickPlayer queues the kick for the server
 * thread through RandomUtils.callback and sends the Discord report from the calling thread.
 */
package bukkit.chronantivpn.hu.listener;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.checker.IPChecker;
import bukkit.chronantivpn.hu.checker.VPNChecker;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;
import bukkit.chronantivpn.hu.fetcher.UuidFetcher;

import com.google.gson.JsonObject;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Runs the join check off the server thread. The checks run in a fixed order and the first one
 * that fails kicks the player on the server thread and reports to Discord.
 */
public class JoinListener implements Listener {

    private final Main plugin;

    public JoinListener(Main plugin) {

        if (plugin == null) {
            throw new NullPointerException("JoinListener class failed to load!");
        }
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The address arrives through the callback rather than as a return value, so every check
        // runs inside checkPlayer.
        plugin.getIPChecker().getHostAddress(player.getAddress(), address -> checkPlayer(player, address), false);
    }

    private void checkPlayer(Player player, String address) {
        String name = player.getName();
        IPChecker ipChecker = plugin.getIPChecker();
        VPNChecker vpnChecker = plugin.getVPNChecker();

        // Addresses on the exception list skip every check below, including any Discord report.
        if (vpnChecker.checkException(address)) {
            return;
        }
        if (ipChecker.isUnresolved(null, address, true)) {
            // No lookup has run yet, so the report gets the Unknown marker instead of a country
            // code.
            kickPlayer(player, "Your IP address is invalid", address, CreateConf.Unknown);
            return;
        }

        UuidFetcher uuidFetcher = plugin.getUuidFetcher();
        String uuid = uuidFetcher.getOnlineUuid(player);
        // Because || short-circuits, uuid.equals only runs once isUnresolved has returned false.
        // The player is also kicked when the online UUID differs from the one getOfflineUuid gives
        // for the name.
        if (uuidFetcher.isUnresolved(uuid) || !uuid.equals(uuidFetcher.getOfflineUuid(name))) {
            kickPlayer(player, "Your UUID is invalid", address, CreateConf.Unknown);
            return;
        }
        if (plugin.getAddressLimiterChecker().checkAddressCount(address, name)) {
            kickPlayer(player, "Too many accounts use your IP address", address, CreateConf.Unknown);
            return;
        }
        // Takes the uuid verified just above, so it has to come after the UUID check.
        if (ipChecker.checkCHANGE(address, name, uuid)) {
            kickPlayer(player, "Your IP address has changed", address, CreateConf.Unknown);
            return;
        }
        if (plugin.getSocketFetcher().checkSocket(address)) {
            kickPlayer(player, "Your IP address has an open proxy port", address, CreateConf.Unknown);
            return;
        }

        JsonFetcher jsonFetcher = plugin.getJsonFetcher();
        JsonObject json = jsonFetcher.getJson(address, 1, jsonFetcher.getWebsiteUrl(address));
        // A failed lookup lets the player stay; the fetcher has logged why.
        if (!jsonFetcher.checkStatus(json)) {
            return;
        }

        // The country code is read before the verdicts so that every kick below reports it.
        String isocode = vpnChecker.getIsoCode(json, address);
        // At most one of these kicks fires. A VPN verdict wins over the country rules, and the
        // country-change check runs only for an allowed country.
        if (vpnChecker.checkVPN(json, address)) {
            kickPlayer(player, "VPN and proxy connections are not allowed", address, isocode);
        } else if (vpnChecker.checkCOUNTRY(isocode)) {
            kickPlayer(player, "Your country is not allowed", address, isocode);
        } else if (vpnChecker.checkCHANGE(isocode, name, uuid)) {
            kickPlayer(player, "Your country has changed", address, isocode);
        }
    }

    private void kickPlayer(Player player, String reason, String address, String isocode) {
        // Player.kickPlayer belongs on the server thread, so the kick is queued with
        // checkSynchronously set. The Discord report on the next line is sent at once and may go
        // out before the player is gone.
        plugin.getRandomUtils().callback(user -> user.kickPlayer("§8(§4AntiVPN§8) §e" + reason + "!"), player, true);
        plugin.getDiscordNotification().sendDiscord(reason, player.getName(), address, isocode);
    }
}
