// Stand-in of the PacketEvents API for the test host: position, rotation and ground flag; the type says which are new.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientPlayerFlying extends PacketWrapper {
    public WrapperPlayClientPlayerFlying(double x, double y, double z, float yaw, float pitch, boolean onGround) {
        super(x, y, z, yaw, pitch, onGround);
    }

    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        super(event);
    }

    public Location getLocation() { return new Location((double) values[0], (double) values[1], (double) values[2], (float) values[3], (float) values[4]); }
    public boolean isOnGround() { return (boolean) values[5]; }
}
