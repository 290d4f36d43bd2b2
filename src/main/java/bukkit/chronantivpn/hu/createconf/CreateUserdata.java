/*
 * Keeps userdata.yml in memory as a YAML configuration. The constructor creates an empty file when
 * it is missing and loads it. Callers read and change the object from getUuiddata, and
 * saveUuiddata writes it back. Changes live only in memory until saveUuiddata is called.
 */
package bukkit.chronantivpn.hu.createconf;

import bukkit.chronantivpn.hu.Main;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * userdata.yml in the data folder: the profile UUID of each name resolved in online mode.
 */
public class CreateUserdata {

    private final Main plugin;
    private final File file;
    private final FileConfiguration uuiddata;

    public CreateUserdata(Main plugin) {

        if (plugin == null) {
            throw new NullPointerException("CreateUserdata class failed to load!");
        }

        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "userdata.yml");
        try {
            if (!this.file.exists()) {
                // mkdirs covers a first start, when the data folder itself may not exist yet.
                this.file.getParentFile().mkdirs();
                this.file.createNewFile();
            }
        } catch (IOException exception) {
            // A failed creation is only logged and construction goes on, so the plugin still
            // finishes enabling.
            plugin.getRandomUtils().sendConsoleError("&cError! &cThe userdata.yml file cannot be created!", exception, false);
        }
        this.uuiddata = YamlConfiguration.loadConfiguration(this.file);
    }

    public FileConfiguration getUuiddata() {
        return this.uuiddata;
    }

    public String getText(FileConfiguration conf, String key) {
        return conf.getString(key);
    }

    public void saveUuiddata() {
        try {
            this.uuiddata.save(this.file);
        } catch (IOException exception) {
            // A failed save is only logged; the data stays in memory, so a later save can write it
            // again.
            this.plugin.getRandomUtils().sendConsoleError("&cError! &cThe userdata.yml file cannot be saved!", exception, false);
        }
    }
}
