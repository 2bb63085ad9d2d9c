// Stand-in of the PacketEvents API for the test host: an entity moved by a delta in blocks.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityRelativeMove extends PacketWrapper {
    public WrapperPlayServerEntityRelativeMove(int entityId, double deltaX, double deltaY, double deltaZ) {
        super(entityId, deltaX, deltaY, deltaZ);
    }

    public WrapperPlayServerEntityRelativeMove(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() { return (int) values[0]; }
    public double getDeltaX() { return (double) values[1]; }
    public double getDeltaY() { return (double) values[2]; }
    public double getDeltaZ() { return (double) values[3]; }
}
