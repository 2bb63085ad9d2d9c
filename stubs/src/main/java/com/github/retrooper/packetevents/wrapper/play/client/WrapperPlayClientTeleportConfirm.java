// Stand-in of the PacketEvents API for the test host: a confirmed server teleport and where it put the player.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientTeleportConfirm extends PacketWrapper {
    /**
     * PacketEvents has just the id; the position is extra.
     */
    public WrapperPlayClientTeleportConfirm(int teleportId, double x, double y, double z, float yaw, float pitch) {
        super(teleportId, x, y, z, yaw, pitch);
    }

    public WrapperPlayClientTeleportConfirm(PacketReceiveEvent event) {
        super(event);
    }

    public int getTeleportId() { return (int) values[0]; }
    public double getX() { return (double) values[1]; }
    public double getY() { return (double) values[2]; }
    public double getZ() { return (double) values[3]; }
    public float getYaw() { return (float) values[4]; }
    public float getPitch() { return (float) values[5]; }
}
