/*
 * Validates typed IPv4 strings for commands, turns connection addresses into text through a
 * per-address expiring cache, and tracks whether a player name or UUID appears with a different
 * address than first seen. isUnresolved chains four private checks and stops at the first that
 * fails; each failing check sends its own error to the sender before returning true.
 * getHostAddress runs either directly or on an async task that hands the text to a consumer. Both
 * maps are ConcurrentHashMaps, and lookups may run on async tasks.
 */
package bukkit.chronantivpn.hu.checker;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.utils.CacheUtils;

import org.bukkit.command.CommandSender;

public class IPChecker {

    private final TaskUtils taskUtils;
    private final RandomUtils randomUtils;
    /**
     * Maps each address to its cached text form; an entry is overwritten once isExpiration()
     * reports true.
     */
    private final ConcurrentHashMap<InetAddress, CacheUtils<String>> cacheAddress;
    /**
     * Maps a player name or UUID to the first address recorded for it; entries are never replaced
     * or removed here.
     */
    private final ConcurrentHashMap<String, String> inetAddress;

    public IPChecker(Main plugin) {

        // Fields are assigned inside the condition; if any is null, control falls through to the
        // exception.
        if (plugin != null && (taskUtils = plugin.getTaskUtils()) != null && (randomUtils = plugin.getRandomUtils()) != null) {

            cacheAddress = new ConcurrentHashMap<InetAddress, CacheUtils<String>>();
            inetAddress = new ConcurrentHashMap<String, String>();
            return;
        }
        throw new NullPointerException("IPChecker class failed to load!");
    }

    public boolean getHostAddress(InetSocketAddress address, Consumer<String> consumer, boolean checkSynchronously) {
        return getHostAddress(address.getAddress(), consumer, checkSynchronously);
    }

    public String getHostAddress(InetSocketAddress address) {
        return getHostAddress(address.getAddress());
    }

    /**
     * Inside this method the parameter hides the inetAddress field map.
     */
    public boolean getHostAddress(final InetAddress inetAddress, final Consumer<String> consumer, final boolean checkSynchronously) {

        if (inetAddress != null) {

            // Both the lookup and the callback run on the async task; true only means the task was
            // scheduled, and a null address schedules nothing and returns false.
            taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, getHostAddress(inetAddress), checkSynchronously));
            return true;
        }
        return false;
    }

    public String getHostAddress(InetAddress inetAddress) {

        if (inetAddress != null) {
            // A hit needs an entry that has not expired; otherwise the text is recomputed and a
            // new CacheUtils replaces the old entry.
            if (cacheAddress.containsKey(inetAddress) && !cacheAddress.get(inetAddress).isExpiration()) {

                return cacheAddress.get(inetAddress).getValue();
            } else {
                String hostname = inetAddress.getHostAddress();

                cacheAddress.put(inetAddress, new CacheUtils<String>(hostname));
                return hostname;
            }
        }
        // Null input yields CreateConf.Unknown, which checkInvalidHostAddress rejects as a null
        // address.
        return CreateConf.Unknown;
    }

    public boolean isUnresolved(CommandSender user, String address, boolean checkConsole) {
        if (checkInvalidHostAddress(user, address, checkConsole)) {
            return true;
        }
        // split drops a trailing empty string, so "1.2.3.4." would give four sections; this is why
        // a trailing dot is rejected earlier.
        String[] sections = address.split("\\.");
        if (checkInvalidSectionAddress(user, sections, checkConsole)) {
            return true;
        }

        // Runs after the numeric checks, so getByName receives only four dot-separated numbers.
        if (checkInvalidFormatAddress(user, address, checkConsole)) {
            return true;
        }

        // Index 0 exists because the section check required exactly four parts.
        String section = sections[0];
        if (checkBlockedAddress(user, address, section, checkConsole)) {
            return true;
        }
        return false;
    }

    private boolean checkInvalidHostAddress(CommandSender user, String address, boolean checkConsole) {

        if (address == null || address.trim().isEmpty()) {

            randomUtils.sendError(user, "§8(§4AntiVPN§8) §eYou didn't enter an IP address!", checkConsole);
            return true;
        } else if (address.equals(CreateConf.Unknown)) {

            randomUtils.sendError(user, "§8(§4AntiVPN§8) §eA null IP address was detected!", checkConsole);
            return true;
        } else if (address.endsWith(".")) {

            randomUtils.sendError(user, "§8(§4AntiVPN§8) §eCannot end with a dot!", checkConsole);
            return true;
        }
        return false;
    }

    private boolean checkInvalidSectionAddress(CommandSender user, String[] sections, boolean checkConsole) {

        if (sections.length != 4) {

            randomUtils.sendError(user, "§8(§4AntiVPN§8) §eIP address must include four sections!", checkConsole);
            return true;
        } else {
            for (String number : sections) {
                try {

                    int numb = Integer.parseInt(number);

                    // Each part must be 0 to 255; "256" fails here and "abc" fails in the catch
                    // below.
                    if (numb < 0 || numb > 255) {

                        randomUtils.sendError(user, "§8(§4AntiVPN§8) §eIP addresses can have values between 0 and 255!",
                                checkConsole);
                        return true;
                    }
                } catch (NumberFormatException exception) {

                    randomUtils.sendError(user, "§8(§4AntiVPN§8) §eIP addresses must consist of numerical values!",
                            checkConsole);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkInvalidFormatAddress(CommandSender user, String address, boolean checkConsole) {
        try {
            InetAddress inetAddress = InetAddress.getByName(address);

            if (inetAddress != null) {/* Address is valid */
                return false;
            } else {
                randomUtils.sendError(user, "§8(§4AntiVPN§8) §eA null IP address was detected!", checkConsole);
                return true;
            }
        } catch (SecurityException exception) {

            randomUtils.sendError(user, "§8(§4AntiVPN§8) §eAddress format is incorrect!", checkConsole);
            return true;
        } catch (UnknownHostException exception) {

            randomUtils.sendError(user, "§8(§4AntiVPN§8) §eInetAddress not found!", checkConsole);
            return true;
        }
    }

    private boolean checkBlockedAddress(CommandSender user, String address, String section, boolean checkConsole) {

        if (address.equals(section + "." + section + "." + section + "." + section)/* same value in all four sections, e.g. 0.0.0.0 */) {

            randomUtils.sendError(user, "§8(§4AntiVPN§8) §eThe IP address is banned!", checkConsole);
            return true;
        } else if (address.startsWith("192.0.2.")/* 192.0.2.0 - 192.0.2.255 */) {

            randomUtils.sendError(user, "§8(§4AntiVPN§8) §eThe test IP address is banned!", checkConsole);
            return true;
        } else if (address.startsWith("192.168.")/* 192.168.0.0 - 192.168.255.255 */ || address.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*"/* 172.16.0.0 - 172.31.255.255 */) || address.startsWith("127."/* 127.0.0.0 - 127.255.255.255 */) || address.startsWith("10."/* 10.0.0.0 - 10.255.255.255 */)) {

            randomUtils.sendError(user, "§8(§4AntiVPN§8) §eThe local IP address is banned!", checkConsole);
            return true;
        }
        return false;
    }

    private boolean checkCHANGE(String address, String value) {
        if (!CreateConf.SwitchAddress) {
            return false;
        }
        if (!inetAddress.containsKey(value)) {
            inetAddress.put(value, address);
        }
        return !inetAddress.get(value).equals(address);
    }

    public boolean checkCHANGE(String address, String name, String uuid) {
        // || short-circuits: when the name check is already true, the UUID is neither checked nor
        // recorded in this call.
        return (checkCHANGE(address, name) || checkCHANGE(address, uuid) ? true : false);
    }
}
