package mc.chronantivpn.hu.utils;

import mc.chronantivpn.hu.createconf.CacheConf;

public class PlatformUtils {

    /**
     * True for null and for the UNKNOWN marker, and for blank text when checkEmpty is set.
     */
    public static boolean checkUnknown(String value, boolean checkEmpty) {
        return value == null || value.equals(CacheConf.UNKNOWN) || (checkEmpty && value.trim().isEmpty());
    }

    /**
     * Compares ignoring case, since the lookup service writes e.g. "Residential" and "VPN".
     * defaultValue is the answer when either side is null.
     */
    public static boolean equals(String value, String otherValue, boolean defaultValue) {
        if (value == null || otherValue == null) {
            return defaultValue;
        }
        return value.equalsIgnoreCase(otherValue);
    }
}
