// Stand-in for the Bukkit API, which is not served here: only the members this plug-in calls,
// with the real kind and signature, so the jar built against it loads on a real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {

    private final Player player;

    public PlayerJoinEvent(Player player, String joinMessage) {
        this.player = player;
    }

    public Player getPlayer() {
        return this.player;
    }
}
