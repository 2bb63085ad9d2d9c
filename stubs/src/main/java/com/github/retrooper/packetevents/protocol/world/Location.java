// Stand-in of the PacketEvents API for the test host: a position with a rotation.
package com.github.retrooper.packetevents.protocol.world;

public record Location(double getX, double getY, double getZ, float getYaw, float getPitch) {
}
