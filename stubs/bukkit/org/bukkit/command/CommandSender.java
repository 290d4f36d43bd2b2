// Stand-in for the Bukkit API, which is not served here: only the members this plug-in calls,
// with the real kind and signature, so the jar built against it loads on a real server.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();
}
