// Stand-in of the PacketEvents API for the test host: an entity the client is told of.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Only the id, type and position are kept, while the real PacketEvents packet also carries a UUID,
 * rotation, data and velocity.
 */
public final class WrapperPlayServerSpawnEntity extends PacketWrapper {
    public WrapperPlayServerSpawnEntity(int entityId, EntityType type, double x, double y, double z) {
        super(entityId, type, x, y, z);
    }

    public WrapperPlayServerSpawnEntity(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() { return (int) values[0]; }
    public EntityType getEntityType() { return (EntityType) values[1]; }
    public Vector3d getPosition() { return new Vector3d((double) values[2], (double) values[3], (double) values[4]); }
}
