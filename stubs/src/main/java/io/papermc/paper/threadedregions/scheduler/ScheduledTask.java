// Stand-in of the Paper API for the test host: a scheduled task that can be cancelled.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    /** The task does not run again (a run already under way finishes). */
    void cancel();
}
