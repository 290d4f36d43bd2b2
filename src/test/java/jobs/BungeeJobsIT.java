package jobs;

import java.io.File;

import standin.BungeeConsole;
import standin.StandinHost;
import standin.WebStandin;

// Runs after the jar is built, which the stand-in proxy loads as the real one does.
class BungeeJobsIT extends PluginJobs {

    @Override
    StandinHost newHost(File run, boolean onlineMode, WebStandin web) {
        return new BungeeConsole(run, onlineMode, web, new File(System.getProperty("plugin.jar")));
    }

    @Override
    Object plugin() {
        return ((BungeeConsole) host).getPlugin();
    }
}
