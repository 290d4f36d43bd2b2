/*
 * Keeps userdata.yml in memory as a BungeeCord configuration. The constructor creates an empty
 * file when it is missing and loads it. Callers change the object from getUuiddata, and
 * saveUuiddata writes it back. Creation and load failures are thrown so Main can stop enabling,
 * while a failed save is only logged.
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * userdata.yml in the data folder: the profile UUID of each name resolved in online mode.
 */
public class CreateUserdata
{
	private final Main main;
	private final File file;
	private final Configuration uuiddata;
	
	public CreateUserdata(final Main main) throws IOException
	{
		if(main == null) throw new NullPointerException("CreateUserdata class failed to load!");
		
		this.main = main;
		this.file = new File(main.getDataFolder(), "userdata.yml");
		
		if(!this.file.exists())
		{
			// mkdirs covers a first start, when the data folder itself may not exist yet.
			this.file.getParentFile().mkdirs();
			this.file.createNewFile();
		}
		
		this.uuiddata = ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.file);
	}
	
	public Configuration getUuiddata()
	{
		return this.uuiddata;
	}
	
	public String getText(final Configuration conf, final String key)
	{
		return conf.getString(key);
	}
	
	public void saveUuiddata()
	{
		try
		{
			// Writes the whole in-memory configuration over the file, so anything written to the
			// file by other means since the load is lost.
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.uuiddata, this.file);
		}
		catch(final IOException ex)
		{
			this.main.getRandomUtils().sendConsoleError("&cError! &cThe userdata.yml file cannot be saved!", ex, false);
		}
	}
}
