// Stand-in of the PacketEvents API for the test host: poses a metadata entry may carry.
package com.github.retrooper.packetevents.protocol.entity.pose;

/**
 * Fewer poses than in PacketEvents, which also has DYING among others.
 */
public enum EntityPose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING
}
