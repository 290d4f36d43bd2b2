/*
 * Runs every PluginJobs test on a BukkitConsole host, taking the plug-in object from that console
 * once enabled.
 */
package jobs;

import java.io.File;

import standin.BukkitConsole;
import standin.StandinHost;
import standin.WebStandin;

class BukkitJobsTest extends PluginJobs {

    @Override
    StandinHost newHost(File run, boolean onlineMode, WebStandin web) {
        return new BukkitConsole(run, onlineMode, web);
    }

    @Override
    Object plugin() {
        return ((BukkitConsole) host).getPlugin();
    }
}
