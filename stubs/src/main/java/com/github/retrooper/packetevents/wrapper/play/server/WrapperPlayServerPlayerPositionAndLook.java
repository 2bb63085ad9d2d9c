// Stand-in of the PacketEvents API for the test host: the server moves the player; mask bits 1, 2, 4 make x, y, z relative.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerPlayerPositionAndLook extends PacketWrapper {
    /**
     * Lacks the yaw and pitch PacketEvents carries.
     */
    public WrapperPlayServerPlayerPositionAndLook(int teleportId, double x, double y, double z, int relativeMask) {
        super(teleportId, x, y, z, relativeMask);
    }

    public WrapperPlayServerPlayerPositionAndLook(PacketSendEvent event) {
        super(event);
    }

    public int getTeleportId() { return (int) values[0]; }
    public double getX() { return (double) values[1]; }
    public double getY() { return (double) values[2]; }
    public double getZ() { return (double) values[3]; }
    public int getRelativeMask() { return (int) values[4]; }
}
