/*
 * Reads config.yml once into public static fields that the rest of the plugin reads directly, so
 * loadConf must run before any reader. Calling it again re-reads every field.
 */
package bukkit.chronantivpn.hu.createconf;

import bukkit.chronantivpn.hu.Main;

import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The settings of config.yml, read at start. The file is written into the data folder first when
 * it is missing.
 */
public class CreateConf {

    public static boolean AddressLimiterCheck;
    public static int MaxCount;
    public static boolean SwitchAddress;
    public static boolean SwitchIsocode;
    public static boolean IsoCodeCheck;
    public static List<String> IsoCode;
    public static List<String> Exception;
    public static String Url;
    public static String Header;
    public static String Footer;
    public static String Server;
    public static String[] DcNotification;
    public static String Unknown = CacheConf.UNKNOWN;

    public static void loadConf(Main plugin) {

        // saveDefaultConfig copies the bundled config.yml into the data folder only when none
        // exists there, so the server owner's edits are kept.
        plugin.saveDefaultConfig();
        FileConfiguration conf = plugin.getConfig();

        // The lookup key goes into the shared CacheConf rather than a field here, so code common
        // to both platforms can read it.
        CacheConf.CODE = conf.getString("Code");
        AddressLimiterCheck = conf.getBoolean("AddressLimiterCheck");
        MaxCount = conf.getInt("MaxCount");
        SwitchAddress = conf.getBoolean("SwitchAddress");
        SwitchIsocode = conf.getBoolean("SwitchIsocode");
        IsoCodeCheck = conf.getBoolean("IsoCodeCheck");
        IsoCode = conf.getStringList("IsoCode");
        Exception = conf.getStringList("Exception");
        Url = conf.getString("Url");
        Header = conf.getString("Header");
        Footer = conf.getString("Footer");
        Server = conf.getString("Server");
        // Copied into an array, so later changes to the loaded config list don't reach this field.
        DcNotification = conf.getStringList("DcNotification").toArray(new String[0]);
    }
}
