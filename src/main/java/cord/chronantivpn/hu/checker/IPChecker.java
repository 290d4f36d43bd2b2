/*
 * Validates typed IPv4 addresses and caches text forms of connection addresses. isUnresolved runs
 * four checks in a fixed order, each sending its own error through RandomUtils and stopping at the
 * first failure, and later checks rely on the earlier ones having passed. Separately, cacheAddress
 * holds expiring host strings and inetAddress holds the first address seen for each name or UUID.
 */
package cord.chronantivpn.hu.checker;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.utils.CacheUtils;

import net.md_5.bungee.api.CommandSender;

public class IPChecker
{
	private final RandomUtils RandomUtils;
	private final TaskUtils TaskUtils;
	/**
	 * Entries are judged by CacheUtils expiry but, within this class, are only replaced when the
	 * same address is looked up again.
	 */
	private final ConcurrentHashMap<InetAddress, CacheUtils<String>> cacheAddress;
	private final ConcurrentHashMap<String, String> inetAddress;
	
	public IPChecker(final Main main)
	{
		if(main == null || (this.RandomUtils = main.getRandomUtils()) == null || (this.TaskUtils = main.getTaskUtils()) == null)
		{
			throw new NullPointerException("IPChecker class failed to load!");
		}
		
		this.cacheAddress = new ConcurrentHashMap<>();
		this.inetAddress = new ConcurrentHashMap<>();
	}

	public boolean getHostAddress(final InetSocketAddress address, final Consumer<String> consumer)
	{
		return this.getHostAddress(address.getAddress(), consumer);
	}

	public String getHostAddress(final InetSocketAddress address)
	{
		return this.getHostAddress(address.getAddress());
	}

	/**
	 * Runs the lookup on a background task and hands the result to the consumer later; returns
	 * false without calling the consumer when the address is null, so callers must handle that
	 * case themselves.
	 */
	public boolean getHostAddress(final InetAddress address, final Consumer<String> consumer)
	{
		if(address != null)
		{
			this.TaskUtils.runTaskAsynchronously(() ->
			{
				consumer.accept(this.getHostAddress(address));
			});
			return true;
		}
		return false;
	}

	/**
	 * Returns the cached text while its entry is unexpired, otherwise takes the literal IP text
	 * from getHostAddress, which does no name lookup, and stores a fresh entry; a null address
	 * gives CreateConf.Unknown.
	 */
	public String getHostAddress(final InetAddress address)
	{
		if(address != null)
		{ 
			if(this.cacheAddress.containsKey(address) && !this.cacheAddress.get(address).isExpiration())
			{
				return this.cacheAddress.get(address).getValue();
			}
			
			final String hostname = address.getHostAddress();
			this.cacheAddress.put(address, new CacheUtils<>(hostname));
			return hostname;
		}
		return CreateConf.Unknown;
	}
	
	public boolean isUnresolved(final CommandSender user, final String address, final boolean checkConsole)
	{
		if(checkInvalidHostAddress(user, address, checkConsole))
		{
			return true;
		}
		
		// split takes a regex, so the dot is escaped; trailing empty parts are dropped, so
		// "1.2.3.4." would split into four valid parts, which is why the trailing-dot case is
		// rejected beforehand.
		final String sections[] = address.split("\\.");
		
		if(checkInvalidSectionAddress(user, sections, checkConsole))
		{
			return true;
		}
		
		// By this point the text is four numeric parts in 0-255, so getByName parses it as a
		// literal rather than resolving a host name.
		if(checkInvalidFormatAddress(user, address, checkConsole))
		{
			return true;
		}
		
		final String section = sections[0];
		
		if(checkBlockedAddress(user, address, section, checkConsole))
		{
			return true;
		}
		
		return false;
	}

	private boolean checkInvalidHostAddress(final CommandSender user, final String address, final boolean checkConsole)
	{
		if(address == null || address.trim().isEmpty())
		{
			this.RandomUtils.sendError(user, "§8(§4AntiVPN§8) §eYou didn't enter an IP address!", checkConsole);
			return true;
		}

		if(address.equals(CreateConf.Unknown))
		{
			this.RandomUtils.sendError(user, "§8(§4AntiVPN§8) §eA null IP address was detected!", checkConsole);
			return true;
		}

		if(address.endsWith("."))
		{
			this.RandomUtils.sendError(user, "§8(§4AntiVPN§8) §eCannot end with a dot!", checkConsole);
			return true;
		}
		
		return false;
	}
	
	private boolean checkInvalidSectionAddress(final CommandSender user, final String sections[], final boolean checkConsole)
	{
		// "1..2.3" still splits into four parts, but the empty one fails parseInt below.
		if(sections.length != 4)
		{
			this.RandomUtils.sendError(user, "§8(§4AntiVPN§8) §eIP address must include four sections!", checkConsole);
			return true;
		}
		
		for(final String number : sections)
		{
			try
			{
				final int numb = Integer.parseInt(number);

				// parseInt accepts a leading sign, so a part like "-1" reaches this range test
				// instead of the catch.
				if(numb < 0 || numb > 255)
				{
					this.RandomUtils.sendError(user, "§8(§4AntiVPN§8) §eIP addresses can have values between 0 and 255!", checkConsole);
					return true;
				}
			}
			catch(final NumberFormatException ex)
			{
				this.RandomUtils.sendError(user, "§8(§4AntiVPN§8) §eIP addresses must consist of numerical values!", checkConsole);
				return true;
			}
		}
		return false;
	}
	
	private boolean checkInvalidFormatAddress(final CommandSender user, final String address, final boolean checkConsole)
	{
		try
		{
			final InetAddress inetAddress = InetAddress.getByName(address);
			
			if(inetAddress == null)
			{
				this.RandomUtils.sendError(user, "§8(§4AntiVPN§8) §eA null IP address was detected!", checkConsole);
				return true;
			}
		}
		catch(final SecurityException ex)
		{
			this.RandomUtils.sendError(user, "§8(§4AntiVPN§8) §eAddress format is incorrect!", checkConsole);
			return true;
		}
		catch(final UnknownHostException ex)
		{
			this.RandomUtils.sendError(user, "§8(§4AntiVPN§8) §eInetAddress not found!", checkConsole);
			return true;
		}
		
		return false;
	}
	
	private boolean checkBlockedAddress(final CommandSender user, final String address, final String section, final boolean checkConsole)
	{
		// Addresses made of the same section repeated four times (e.g. 0.0.0.0)
		if(address.equals(section + "." + section + "." + section + "." + section))
		{
			this.RandomUtils.sendError(user, "§8(§4AntiVPN§8) §eThe IP address is banned!", checkConsole);
			return true;
		}

		// 192.0.2.x is a range set aside for documentation examples.
		if(address.startsWith("192.0.2."))
		{
			this.RandomUtils.sendError(user, "§8(§4AntiVPN§8) §eThe test IP address is banned!", checkConsole);
			return true;
		}

		// Private and loopback ranges: 192.168.x, 172.16 through 172.31, 127.x and 10.x; the regex
		// needs the second part to be exactly 16-31 followed by a dot.
		if(address.startsWith("192.168.") || address.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*") || address.startsWith("127.") || address.startsWith("10."))
		{
			this.RandomUtils.sendError(user, "§8(§4AntiVPN§8) §eThe local IP address is banned!", checkConsole);
			return true;
		}
		
		return false;
	}
	
	private boolean checkCHANGE(final String address, final String value)
	{
		if(!CreateConf.SwitchAddress)
		{
			return false;
		}
		
		if(!this.inetAddress.containsKey(value))
		{
			this.inetAddress.put(value, address);
		}
		
    	return !this.inetAddress.get(value).equals(address);
	}
	
	/**
	 * Short-circuits: if the name already reports a change, the UUID is not checked and, if new,
	 * not recorded on this call.
	 */
	public boolean checkCHANGE(final String address, final String name, final String uuid)
	{
		if(this.checkCHANGE(address, name) || this.checkCHANGE(address, uuid))
    	{
			return true;
    	}
		
		return false;
	}
}
