// Stand-in of the PacketEvents API for the test host: an entity type by name.
package com.github.retrooper.packetevents.protocol.entity.type;

/**
 * getName is a plain String here, where PacketEvents gives a ResourceLocation.
 */
public record EntityType(String getName) {
}
