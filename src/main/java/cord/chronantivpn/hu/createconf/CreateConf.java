/*
 * Reads config.yml into public static fields that the rest of the proxy plugin reads directly, so
 * loadConf must run before any of them. The bundled file is copied out of the jar by hand when the
 * data folder has none. Any IO failure is thrown to Main, which then stops enabling.
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * The settings of config.yml, read at start. The file is written into the data folder first when
 * it is missing.
 */
public class CreateConf
{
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
	public static String DcNotification[];
	public static String Unknown = CacheConf.UNKNOWN;
	
	public static void loadConf(final Main main) throws IOException
	{
		final File file = new File(main.getDataFolder(), "config.yml");
		
		if(!file.exists())
		{
			// Files.copy fails when the target's parent directory is missing, so the data folder
			// is created first.
			main.getDataFolder().mkdirs();
			
			// The config.yml bundled inside the plugin jar; try-with-resources closes the stream
			// after the copy.
			try(final InputStream stream = main.getResourceAsStream("config.yml"))
			{
				// Without a replace option Files.copy throws when the target already exists, which
				// is why it only runs when the file is absent.
				Files.copy(stream, file.toPath());
			}
		}
		
		// Loads the file on disk rather than the bundled copy, so the server owner's edits are
		// what the plugin reads.
		final Configuration conf = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		
		// The lookup key goes into the shared CacheConf so code common to both platforms can read
		// it.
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
		// Copied into an array, so later changes to the loaded list don't reach this field.
		DcNotification = conf.getStringList("DcNotification").toArray(new String[0]);
	}
}
