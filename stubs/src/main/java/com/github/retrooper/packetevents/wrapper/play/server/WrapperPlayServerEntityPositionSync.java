// Stand-in of the PacketEvents API for the test host: an entity's absolute position.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.EntityPositionData;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Only a position is stored, while the real packet also carries a movement delta, yaw, pitch and
 * an on-ground flag.
 */
public final class WrapperPlayServerEntityPositionSync extends PacketWrapper {
    public WrapperPlayServerEntityPositionSync(int entityId, double x, double y, double z) {
        super(entityId, x, y, z);
    }

    public WrapperPlayServerEntityPositionSync(PacketSendEvent event) {
        super(event);
    }

    public int getId() { return (int) values[0]; }
    public EntityPositionData getValues() { return new EntityPositionData(new Vector3d((double) values[1], (double) values[2], (double) values[3])); }
}
