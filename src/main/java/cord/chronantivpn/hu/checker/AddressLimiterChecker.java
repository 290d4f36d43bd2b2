/*
 * Tracks which player names have joined from each address and tells the caller when an address has
 * gone past the configured limit. Keys are addresses and each value is a list of distinct names;
 * checkAddressCount both reads the count and records new names, while clearAddressCount empties a
 * list but keeps its key.
 */
package cord.chronantivpn.hu.checker;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddressLimiterChecker
{
	private final HashMap<String, List<String>> addresses;
	
	public AddressLimiterChecker(final Main main)
	{
		if(main == null) throw new NullPointerException("AddressLimiterChecker class failed to load!");
		
		this.addresses = new HashMap<>();
	}
	
	public int getAddressCount(final String address)
	{
		return this.addresses.containsKey(address) ? this.addresses.get(address).size() : 0;
	}
	
	/**
	 * With limit checks on, a name is recorded while the count is at or below MaxCount, so with
	 * MaxCount 2 three names fit; a fourth new name then sees 3 > 2 and gets true, while a name
	 * already in the list gets false.
	 */
	public boolean checkAddressCount(final String address, final String name)
	{
		if(CreateConf.AddressLimiterCheck)
		{
			if(this.getAddressCount(address) > CreateConf.MaxCount)
			{
				if(this.addresses.getOrDefault(address, new ArrayList<>()).contains(name)) return false;
				return true;
			}
			else
			{
				this.setAddressCount(address, name);
				return false;
			}
		}
		return false;
	}
	
	public boolean checkContainsAddress(final String address)
	{
		if(this.addresses.containsKey(address) && !this.addresses.get(address).isEmpty())
		{
			return true;
		}
		return false;
	}
	
	public void clearAddressCount(final String address)
	{
		if(this.checkContainsAddress(address))
		{
			this.addresses.get(address).clear();
		}
	}
	
	public void setAddressCount(final String address, final String name)
	{
		if(!this.checkContainsAddress(address))
		{
			this.addresses.put(address, new ArrayList<>());
		}
		
		if(!this.addresses.get(address).contains(name))
		{
			this.addresses.get(address).add(name);
		}
	}
	
	/**
	 * Lists names as "§3a§f, §3b§f." using formatting codes; an address never seen or emptied by
	 * clearAddressCount yields CreateConf.Unknown.
	 */
	public String getName(final String address)
	{
		final List<String> name = this.addresses.getOrDefault(address, new ArrayList<>());
		return name.isEmpty() ? CreateConf.Unknown : new StringBuilder("§3").append(String.join("§f, §3", name)).append("§f.").toString();
	}	
}
