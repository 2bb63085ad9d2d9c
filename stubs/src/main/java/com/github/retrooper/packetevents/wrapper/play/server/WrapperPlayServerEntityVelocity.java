// Stand-in of the PacketEvents API for the test host: an entity's new velocity.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityVelocity extends PacketWrapper {
    public WrapperPlayServerEntityVelocity(int entityId, double x, double y, double z) {
        super(entityId, x, y, z);
    }

    public WrapperPlayServerEntityVelocity(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() { return (int) values[0]; }
    /**
     * The stored doubles come back exactly as given, without the rounding that the real packet's
     * encoding applies.
     */
    public Vector3d getVelocity() { return new Vector3d((double) values[1], (double) values[2], (double) values[3]); }
}
