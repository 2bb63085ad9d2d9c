// Stand-in of the PacketEvents API for the test host: the relative bits of a teleport (1 x, 2 y, 4 z, ...).
package com.github.retrooper.packetevents.protocol.teleport;

public record RelativeFlag(int getFullMask) {
}
