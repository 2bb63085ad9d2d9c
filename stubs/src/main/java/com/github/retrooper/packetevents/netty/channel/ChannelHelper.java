// Stand-in of the PacketEvents API for the test host: the host is single-threaded, so a channel's task runs at once.
package com.github.retrooper.packetevents.netty.channel;

public final class ChannelHelper {
    private ChannelHelper() { }

    public static void runInEventLoop(Object channel, Runnable task) {
        // Runs at once on the caller, unlike PacketEvents, which queues the task on the channel's
        // event loop.
        task.run();
    }
}
