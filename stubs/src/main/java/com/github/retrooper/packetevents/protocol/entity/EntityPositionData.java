// Stand-in of the PacketEvents API for the test host: the position an entity sync carries.
package com.github.retrooper.packetevents.protocol.entity;

import com.github.retrooper.packetevents.util.Vector3d;

/**
 * Holds only the position; the PacketEvents class also carries movement delta, yaw and pitch.
 */
public record EntityPositionData(Vector3d getPosition) {
}
