// Stand-in of the PacketEvents API for the test host: an entity moved to a position; mask bits 1, 2, 4 make x, y, z relative.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityTeleport extends PacketWrapper {
    /**
     * Lacks the yaw and pitch PacketEvents carries.
     */
    public WrapperPlayServerEntityTeleport(int entityId, double x, double y, double z, int relativeMask) {
        super(entityId, x, y, z, relativeMask);
    }

    public WrapperPlayServerEntityTeleport(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() { return (int) values[0]; }
    public Vector3d getPosition() { return new Vector3d((double) values[1], (double) values[2], (double) values[3]); }
    public RelativeFlag getRelativeFlags() { return new RelativeFlag((int) values[4]); }
}
