// Stand-in of the PacketEvents API for the test host: the entity types a console line may name.
package com.github.retrooper.packetevents.protocol.entity.type;

/**
 * Only three types exist here; PacketEvents lists every entity type.
 */
public final class EntityTypes {
    public static final EntityType PLAYER = new EntityType("player");
    public static final EntityType END_CRYSTAL = new EntityType("end_crystal");
    public static final EntityType ZOMBIE = new EntityType("zombie");

    private EntityTypes() { }
}
