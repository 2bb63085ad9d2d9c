// Stand-in of the PacketEvents API for the test host: three coordinates.
package com.github.retrooper.packetevents.util;

public record Vector3d(double getX, double getY, double getZ) {
}
