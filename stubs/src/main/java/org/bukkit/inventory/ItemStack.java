// Stand-in of the Paper API for the test host: an item in a slot.
package org.bukkit.inventory;

import org.bukkit.Material;

public final class ItemStack {
    private final Material type;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }
}
