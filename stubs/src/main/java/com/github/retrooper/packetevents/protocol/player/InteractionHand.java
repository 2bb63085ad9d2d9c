// Stand-in of the PacketEvents API for the test host: the two hands.
package com.github.retrooper.packetevents.protocol.player;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
