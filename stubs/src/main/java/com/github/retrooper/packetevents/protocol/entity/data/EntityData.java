// Stand-in of the PacketEvents API for the test host: one metadata entry.
package com.github.retrooper.packetevents.protocol.entity.data;

/**
 * There is no data type here, unlike PacketEvents, where each entry also names its EntityDataType.
 */
public record EntityData(int getIndex, Object getValue) {
}
