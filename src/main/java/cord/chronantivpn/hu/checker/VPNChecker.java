/*
 * Interprets lookup results held in a JsonObject and applies the configured country and exception
 * rules. Proxy and type tests delegate to JsonFetcher with a path of the address followed by a
 * field name, while the isocode map remembers the first country seen for each name or UUID.
 */
package cord.chronantivpn.hu.checker;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.fetcher.JsonFetcher;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class VPNChecker
{
	private final JsonFetcher JsonFetcher;
	private final ConcurrentHashMap<String, String> isocode;
	
	public VPNChecker(final Main main)
	{
		if(main == null || (this.JsonFetcher = main.getJsonFetcher()) == null)
		{
			throw new NullPointerException("VPNChecker class failed to load!");
		}
		
		this.isocode = new ConcurrentHashMap<>();
	}
	
	private List<String> getException()
	{
		return CreateConf.Exception;
	}
	
	public boolean checkException(final String address)
	{
		return this.getException().contains(address);
	}
	
	/**
	 * The proxy test runs first; when it reports true the type test is skipped.
	 */
	public boolean checkVPN(final JsonObject Json, final String address)
	{
		if(this.checkUsePROXY(Json, address) || this.checkUseVPN(Json, address))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * True means the country is blocked: with checking on, a code missing from CreateConf.IsoCode
	 * fails; with it off, every code passes.
	 */
	public boolean checkCOUNTRY(final String iso)
	{
		if(!CreateConf.IsoCodeCheck)
		{
			return false;
		}
		
		return !CreateConf.IsoCode.contains(iso);
	}
	
	public boolean checkUseVPN(final JsonObject Json, final String address)
	{
		// Looks up the "type" field under the address key, passing the three listed values and
		// false to JsonFetcher.
		return this.JsonFetcher.checkJson(Json, new String[] {address, "type"}, new String[] {"wireless", "residential", "business"}, false);
	}
	
	public boolean checkUsePROXY(final JsonObject Json, final String address)
	{
		return this.JsonFetcher.checkJson(Json, new String[] {address, "proxy"}, new String[] {"no"}, false);
	}
	
	public String getIsoCode(final JsonObject Json, final String address)
	{
		return this.JsonFetcher.getResult(Json, address, "isocode");
	}
	
	/**
	 * Same first-seen rule as in IPChecker: a name first seen with "HU" reports true later for
	 * "DE"; when SwitchIsocode is off nothing is recorded.
	 */
	private boolean checkCHANGE(final String iso, final String value)
	{
		if(!CreateConf.SwitchIsocode)
		{
			return false;
		}
		
		if(!this.isocode.containsKey(value))
		{
			this.isocode.put(value, iso);
		}
    				
		return !this.isocode.get(value).equals(iso);
	}
	
	public boolean checkCHANGE(final String iso, final String name, final String uuid)
	{
		if(this.checkCHANGE(iso, name) || this.checkCHANGE(iso, uuid))
		{
			return true;
		}
		
		return false;
	}
}
