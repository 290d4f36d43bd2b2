/*
 * Tracks which player names have come from each address and flags a new name once an address
 * already holds more names than the configured limit. checkAddressCount is the entry point: under
 * the limit it records the name through setAddressCount, and over it only reports. The map is a
 * plain HashMap shared by all methods with no locking.
 */
package bukkit.chronantivpn.hu.checker;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddressLimiterChecker {

    /**
     * Keyed by address string; each list holds distinct names in first-seen order.
     */
    private final HashMap<String, List<String>> addresses;

    public AddressLimiterChecker(Main plugin) {

        if (plugin == null) {
            throw new NullPointerException("AddressLimiterChecker class failed to load!");
        }

        addresses = new HashMap<String, List<String>>();
    }

    public int getAddressCount(String address) {
        return (addresses.containsKey(address) ? addresses.get(address).size() : 0);
    }

    public boolean checkAddressCount(String address, String name) {
        if (CreateConf.AddressLimiterCheck) {
            // Strict greater-than: with MaxCount 2, names A, B and C are recorded (counts 0, 1,
            // 2), then D sees 3 > 2 and is flagged, while a name already listed is never flagged.
            if (getAddressCount(address) > CreateConf.MaxCount) {

                return (addresses.get(address).contains(name) ? false : true);
            } else {
                setAddressCount(address, name);
            }
        }
        return false;
    }

    public boolean checkContainsAddress(String address) {
        return (addresses.containsKey(address) && !addresses.get(address).isEmpty() ? true : false);
    }

    public void clearAddressCount(String address) {
        if (checkContainsAddress(address)) {
            addresses.get(address).clear();
        }
    }

    public void setAddressCount(String address, String name) {
        // An emptied list counts as absent, so it is replaced with a fresh one.
        if (!checkContainsAddress(address)) {
            addresses.put(address, new ArrayList<String>());
        }
        if (!addresses.get(address).contains(name)) {
            addresses.get(address).add(name);
        }
    }

    public String getName(String address) {
        List<String> name = addresses.getOrDefault(address, new ArrayList<String>());
        return name.isEmpty() ? CreateConf.Unknown : "§3" + String.join("§f, §3", name) + "§f.";
    }
}
