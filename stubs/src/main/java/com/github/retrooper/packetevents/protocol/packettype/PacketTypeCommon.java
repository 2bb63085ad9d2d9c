// Stand-in of the PacketEvents API for the test host: any packet type.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
    String getName();
}
