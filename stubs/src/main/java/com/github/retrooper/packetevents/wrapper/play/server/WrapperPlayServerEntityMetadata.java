// Stand-in of the PacketEvents API for the test host: metadata entries of an entity.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;

public final class WrapperPlayServerEntityMetadata extends PacketWrapper {
    public WrapperPlayServerEntityMetadata(int entityId, EntityData... data) {
        super(entityId, data);
    }

    public WrapperPlayServerEntityMetadata(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() { return (int) values[0]; }
    /**
     * The list is unmodifiable and rebuilt on each call, unlike PacketEvents, which returns the
     * wrapper's own list.
     */
    public List<EntityData> getEntityMetadata() { return List.of((EntityData[]) values[1]); }
}
