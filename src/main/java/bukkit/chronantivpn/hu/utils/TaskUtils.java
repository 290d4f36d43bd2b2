/*
 * Wraps the Bukkit scheduler with this plugin as the owner of each task: runTask queues the
 * runnable for the server's main thread, and runTaskAsynchronously hands it to a background
 * thread.
 */
package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

public class TaskUtils {

    private final Main plugin;

    public TaskUtils(Main plugin) {

        if (plugin == null) {
            throw new NullPointerException("TaskUtils class failed to load!");
        }
        this.plugin = plugin;
    }

    public void runTaskAsynchronously(Runnable runnable) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, runnable);
    }

    public void runTask(Runnable runnable) {
        plugin.getServer().getScheduler().runTask(plugin, runnable);
    }
}
