// Stand-in of the Paper API for the test host: ticks of one entity (a player), on the main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /**
     * Runs the task every `periodTicks` ticks from `delayTicks` ticks on; `retired` (may be null) runs
     * instead once the entity is gone. Null when the entity is already gone.
     */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                 long delayTicks, long periodTicks);
}
