/*
 * Decides whether a player who has logged in to the proxy may stay. onPostLogin hands the socket
 * address to IPChecker.getHostAddress with a callback. checkPlayer runs the checks in a fixed
 * order on the resolved address string and stops at the first failure. disconnect drops the player
 * directly, with no hop to another thread, then sends the Discord report with the reason, name,
 * address and either the country code or the Unknown marker.
 */
package cord.chronantivpn.hu.listener;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.checker.IPChecker;
import cord.chronantivpn.hu.checker.VPNChecker;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.fetcher.JsonFetcher;
import cord.chronantivpn.hu.fetcher.UuidFetcher;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Runs the join check on the proxy's async scheduler. The checks run in a fixed order and the
 * first one that fails disconnects the player and reports to Discord.
 */
public class JoinListener implements Listener
{
	private final Main main;
	
	public JoinListener(final Main main)
	{
		if(main == null) throw new NullPointerException("JoinListener class failed to load!");
		
		this.main = main;
	}
	
	@EventHandler
	public void onPostLogin(final PostLoginEvent event)
	{
		final ProxiedPlayer player = event.getPlayer();
		// Unlike the Bukkit listener there is no thread flag here; the address arrives only
		// through the callback.
		this.main.getIPChecker().getHostAddress(player.getAddress(), address -> this.checkPlayer(player, address));
	}
	
	private void checkPlayer(final ProxiedPlayer player, final String address)
	{
		final String name = player.getName();
		final IPChecker IPChecker = this.main.getIPChecker();
		final VPNChecker VPNChecker = this.main.getVPNChecker();
		
		// Addresses on the exception list skip every check below, including any Discord report.
		if(VPNChecker.checkException(address))
		{
			return;
		}
		
		if(IPChecker.isUnresolved(null, address, true))
		{
			this.disconnect(player, "Your IP address is invalid", address, CreateConf.Unknown);
			return;
		}
		
		final UuidFetcher UuidFetcher = this.main.getUuidFetcher();
		final String uuid = UuidFetcher.getOnlineUuid(player);
		
		// Because || short-circuits, uuid.equals only runs once isUnresolved has returned false.
		if(UuidFetcher.isUnresolved(uuid) || !uuid.equals(UuidFetcher.getOfflineUuid(name)))
		{
			this.disconnect(player, "Your UUID is invalid", address, CreateConf.Unknown);
			return;
		}
		
		if(this.main.getAddressLimiterChecker().checkAddressCount(address, name))
		{
			this.disconnect(player, "Too many accounts use your IP address", address, CreateConf.Unknown);
			return;
		}
		
		// Takes the uuid verified above, so it has to come after the UUID check.
		if(IPChecker.checkCHANGE(address, name, uuid))
		{
			this.disconnect(player, "Your IP address has changed", address, CreateConf.Unknown);
			return;
		}
		
		if(this.main.getSocketFetcher().checkSocket(address))
		{
			this.disconnect(player, "Your IP address has an open proxy port", address, CreateConf.Unknown);
			return;
		}
		
		final JsonFetcher JsonFetcher = this.main.getJsonFetcher();
		final JsonObject json = JsonFetcher.getJson(address, 1, JsonFetcher.getWebsiteUrl(address));
		
		// A failed lookup lets the player stay; the fetcher has logged why.
		if(!JsonFetcher.checkStatus(json))
		{
			return;
		}
		
		// Read before the verdicts so that each disconnect below reports the country code.
		final String isocode = VPNChecker.getIsoCode(json, address);
		
		// At most one branch fires: a VPN verdict wins over the country rules, and the
		// country-change check runs only for an allowed country.
		if(VPNChecker.checkVPN(json, address))
		{
			this.disconnect(player, "VPN and proxy connections are not allowed", address, isocode);
		}
		else if(VPNChecker.checkCOUNTRY(isocode))
		{
			this.disconnect(player, "Your country is not allowed", address, isocode);
		}
		else if(VPNChecker.checkCHANGE(isocode, name, uuid))
		{
			this.disconnect(player, "Your country has changed", address, isocode);
		}
	}
	
	private void disconnect(final ProxiedPlayer player, final String reason, final String address, final String isocode)
	{
		// The reason is turned from legacy colour-coded text into the chat components that
		// disconnect takes.
		player.disconnect(TextComponent.fromLegacy("§8(§4AntiVPN§8) §e" + reason + "!"));
		this.main.getDiscordNotification().sendDiscord(reason, player.getName(), address, isocode);
	}
}
