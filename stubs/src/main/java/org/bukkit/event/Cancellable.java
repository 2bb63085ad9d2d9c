// Stand-in of the Paper API for the test host: an event that a handler may cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
