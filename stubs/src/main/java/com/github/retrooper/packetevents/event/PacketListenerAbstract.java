// Stand-in of the PacketEvents API for the test host: a packet listener with its priority.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {
    private final PacketListenerPriority priority;

    /**
     * This is the only constructor; PacketEvents also has one that defaults to NORMAL.
     */
    protected PacketListenerAbstract(PacketListenerPriority priority) {
        this.priority = priority;
    }

    public PacketListenerPriority getPriority() { return priority; }

    public void onPacketReceive(PacketReceiveEvent event) { }

    public void onPacketSend(PacketSendEvent event) { }

    public void onUserDisconnect(UserDisconnectEvent event) { }
}
