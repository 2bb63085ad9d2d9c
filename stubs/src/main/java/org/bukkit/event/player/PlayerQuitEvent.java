// Stand-in of the Paper API for the test host: a player is leaving (still online during the event).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerQuitEvent {
    private final Player player;

    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
