// Stand-in of the PacketEvents API for the test host: a packet of one user, with the cancelled state passed from listener to listener.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public abstract class ProtocolPacketEvent {
    private final User user;
    private final PacketTypeCommon type;
    private final PacketWrapper packet;
    private boolean cancelled;

    protected ProtocolPacketEvent(User user, PacketTypeCommon type, PacketWrapper packet) {
        this.user = user;
        this.type = type;
        this.packet = packet;
    }

    public User getUser() { return user; }

    public PacketTypeCommon getPacketType() { return type; }

    /** The packet as the host built it; wrappers built from this event copy its values. */
    public PacketWrapper getPacket() { return packet; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
