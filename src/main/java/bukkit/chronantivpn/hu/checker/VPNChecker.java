/*
 * Reads per-address lookup results from a parsed JSON object to decide whether an address is a
 * proxy or VPN and whether its country code is outside the configured list. It also tracks whether
 * a player name or UUID has switched country code since first seen. Settings are read from
 * CreateConf on every call; the only own state is the first-seen ISO code map.
 */
package bukkit.chronantivpn.hu.checker;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class VPNChecker {

    private final JsonFetcher jsonFetcher;
    /**
     * Maps a name or UUID to the first ISO code recorded; entries are never replaced.
     */
    private final ConcurrentHashMap<String, String> isocode;

    public VPNChecker(Main plugin) {

        if (plugin != null && (jsonFetcher = plugin.getJsonFetcher()) != null) {

            isocode = new ConcurrentHashMap<String, String>();
            return;
        }
        throw new NullPointerException("VPNChecker class failed to load!");
    }

    private List<String> getException() {
        return CreateConf.Exception;
    }

    public boolean checkException(String address) {
        return getException().contains(address);
    }

    public boolean checkVPN(JsonObject jsonObject, String address) {

        // When the proxy check is true, the type check is skipped.
        return (checkUsePROXY(jsonObject, address) || checkUseVPN(jsonObject, address) ? true : false);
    }

    public boolean checkCOUNTRY(String iso) {
        if (!CreateConf.IsoCodeCheck) {
            return false;
        }
        // True for codes not in IsoCode; always false when IsoCodeCheck is off.
        return !CreateConf.IsoCode.contains(iso);
    }

    public boolean checkUseVPN(JsonObject jsonObject, String address) {

        // The path is address, then type; the three listed types are passed to checkJson as its
        // comparison set.
        return jsonFetcher.checkJson(jsonObject, new String[] {address, "type"}, new String[] {"wireless", "residential", "business"}, false);
    }

    public boolean checkUsePROXY(JsonObject jsonObject, String address) {

        return jsonFetcher.checkJson(jsonObject, new String[] {address, "proxy"}, new String[] {"no"}, false);
    }

    public String getIsoCode(JsonObject jsonObject, String address) {
        return jsonFetcher.getResult(jsonObject, address, "isocode");
    }

    private boolean checkCHANGE(String iso, String value) {
        if (!CreateConf.SwitchIsocode) {
            return false;
        }
        if (!isocode.containsKey(value)) {
            isocode.put(value, iso);
        }
        // The first call for a key stores the code and returns false; later calls return true when
        // the code differs.
        return !isocode.get(value).equals(iso);
    }

    public boolean checkCHANGE(String iso, String name, String uuid) {
        return (checkCHANGE(iso, name) || checkCHANGE(iso, uuid) ? true : false);
    }
}
