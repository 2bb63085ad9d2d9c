// Stand-in of the Paper API for the test host: marks a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
