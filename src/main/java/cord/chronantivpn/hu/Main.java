/*
 * BungeeCord entry point that builds each helper with this plugin, so a later helper reaches an
 * earlier one through the getters. Here config and userdata loading throw IOException instead of
 * logging it. onEnable catches it and returns, leaving every later field null and no listener
 * registered, so the proxy runs without the check. The settings must be loaded before the fetchers
 * and checkers are built, and the listener comes last.
 */
package cord.chronantivpn.hu;

import cord.chronantivpn.hu.checker.AddressLimiterChecker;
import cord.chronantivpn.hu.checker.IPChecker;
import cord.chronantivpn.hu.checker.VPNChecker;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.fetcher.JsonFetcher;
import cord.chronantivpn.hu.fetcher.SocketFetcher;
import cord.chronantivpn.hu.fetcher.UuidFetcher;
import cord.chronantivpn.hu.listener.JoinListener;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;
import cord.chronantivpn.hu.webhook.DiscordNotification;

import java.io.IOException;

import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * The start that the BungeeCord proxy calls. Builds the helpers, the settings, the fetchers and the
 * checkers in the order their constructors need them, then registers the join check.
 */
public class Main extends Plugin
{
	private RandomUtils RandomUtils;
	private TaskUtils TaskUtils;
	private ConsoleUtils ConsoleUtils;
	private CreateUserdata CreateUserdata;
	private JsonFetcher JsonFetcher;
	private UuidFetcher UuidFetcher;
	private SocketFetcher SocketFetcher;
	private IPChecker IPChecker;
	private VPNChecker VPNChecker;
	private AddressLimiterChecker AddressLimiterChecker;
	private DiscordNotification DiscordNotification;
	
	@Override
	public void onEnable()
	{
		// RandomUtils and ConsoleUtils are built before the try block because its catch reports
		// through both of them.
		this.RandomUtils = new RandomUtils(this);
		this.TaskUtils = new TaskUtils(this);
		this.ConsoleUtils = new ConsoleUtils(this.getLogger());
		
		try
		{
			CreateConf.loadConf(this);
			this.CreateUserdata = new CreateUserdata(this);
		}
		catch(final IOException ex)
		{
			this.RandomUtils.sendConsoleError("&cError! &cThe config.yml or userdata.yml file cannot be loaded!", ex, false);
			// Stopping here also skips registering the listener, so no join check can reach the
			// fetchers and checkers that stay null.
			return;
		}
		
		this.JsonFetcher = new JsonFetcher(this);
		// Online mode is read from the proxy's own config, once, when the plugin is enabled.
		this.UuidFetcher = new UuidFetcher(this, this.getProxy().getConfig().isOnlineMode());
		this.SocketFetcher = new SocketFetcher(this);
		this.IPChecker = new IPChecker(this);
		this.VPNChecker = new VPNChecker(this);
		this.AddressLimiterChecker = new AddressLimiterChecker(this);
		this.DiscordNotification = new DiscordNotification(this);
		// Registered only after every helper exists, so a login event never finds a null getter.
		this.getProxy().getPluginManager().registerListener(this, new JoinListener(this));
	}
	
	public RandomUtils getRandomUtils()
	{
		return this.RandomUtils;
	}
	
	public TaskUtils getTaskUtils()
	{
		return this.TaskUtils;
	}
	
	public ConsoleUtils getConsoleUtils()
	{
		return this.ConsoleUtils;
	}
	
	public CreateUserdata getCreateUserdata()
	{
		return this.CreateUserdata;
	}
	
	public JsonFetcher getJsonFetcher()
	{
		return this.JsonFetcher;
	}
	
	public UuidFetcher getUuidFetcher()
	{
		return this.UuidFetcher;
	}
	
	public SocketFetcher getSocketFetcher()
	{
		return this.SocketFetcher;
	}
	
	public IPChecker getIPChecker()
	{
		return this.IPChecker;
	}
	
	public VPNChecker getVPNChecker()
	{
		return this.VPNChecker;
	}
	
	public AddressLimiterChecker getAddressLimiterChecker()
	{
		return this.AddressLimiterChecker;
	}
	
	public DiscordNotification getDiscordNotification()
	{
		return this.DiscordNotification;
	}
}
