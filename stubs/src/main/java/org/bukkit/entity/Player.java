// Stand-in of the Paper API for the test host: an online player.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender, OfflinePlayer {
    int getEntityId();
    boolean isInsideVehicle();
    PlayerInventory getInventory();
    /** The instance on this player, or null when the player has no such attribute. */
    AttributeInstance getAttribute(Attribute attribute);
    EntityScheduler getScheduler();
}
