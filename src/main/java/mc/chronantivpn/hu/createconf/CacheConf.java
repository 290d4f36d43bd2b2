package mc.chronantivpn.hu.createconf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings shared by both platforms. CODE is filled from config.yml by each platform's CreateConf;
 * the rest are fixed defaults.
 */
public class CacheConf {

    // The lookup service's key; blank or "none" means no key.
    public static String CODE = "none";

    // The marker for "no value"; CreateConf.Unknown holds the same text.
    public static final String UNKNOWN = "Unknown";

    // Base addresses of the proxy lookup and of the profile lookup. The system properties point
    // them elsewhere, e.g. at a stand-in on this machine.
    public static String PROXY_CHECK_URL = System.getProperty("antivpn.proxycheck.url", "https://proxycheck.io/v2/");
    public static String PROFILE_URL = System.getProperty("antivpn.profile.url", "https://api.mojang.com/users/profiles/minecraft/");

    // Common proxy ports that SocketFetcher probes on each joining address.
    public static List<Integer> SOCKETS = new ArrayList<Integer>(Arrays.asList(1080, 3128, 8080));

    // Timeouts in seconds, turned into milliseconds by RandomUtils.getMilliseconds.
    public static final int SET_SOCKET_TIMEOUT = 1;
    public static final int SET_READ_TIMEOUT = 5;
    public static final int SET_CONNECT_TIMEOUT = 5;
    public static final boolean SET_USE_CACHES = false;

    // How long a cache entry lives, in seconds.
    public static long CACHE_EXPIRATION = 1800;

    public static final String USERNAME_CANNOT_BE_NULL_OR_EMPTY = "§8(§4AntiVPN§8) §eThe username cannot be null or empty!";
    public static final String YOUR_USERNAME_SIZE_IS_INVALID = "§8(§4AntiVPN§8) §eThe username must be 3 to 16 characters long!";
    public static final String USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS = "§8(§4AntiVPN§8) §eThe username cannot contain special characters!";
}
