// Stand-in of the Paper API for the test host: air and the few items a fight uses.
package org.bukkit;

public enum Material {
    AIR,
    WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    IRON_AXE, DIAMOND_AXE, NETHERITE_AXE, MACE, TRIDENT, BOW, CROSSBOW, SHIELD,
    ENDER_PEARL, GOLDEN_APPLE, TOTEM_OF_UNDYING
}
