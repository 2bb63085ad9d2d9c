// Stand-in of the Paper API for the test host: the hotbar and off hand of a player.
package org.bukkit.inventory;

public interface PlayerInventory {
    /** The item in that slot, or null when it is empty. */
    ItemStack getItem(int slot);
    ItemStack getItemInOffHand();
}
