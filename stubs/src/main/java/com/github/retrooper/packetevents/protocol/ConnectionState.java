// Stand-in of the PacketEvents API for the test host: a user is in PLAY from its join.
package com.github.retrooper.packetevents.protocol;

public enum ConnectionState {
    /**
     * Only PLAY exists here; the PacketEvents enum also has HANDSHAKING, STATUS, LOGIN and
     * CONFIGURATION.
     */
    PLAY
}
