// Stand-in of the PacketEvents API for the test host: an entity took damage.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerDamageEvent extends PacketWrapper {
    /**
     * Only the id, unlike PacketEvents.
     */
    public WrapperPlayServerDamageEvent(int entityId) {
        super(entityId);
    }

    public WrapperPlayServerDamageEvent(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() { return (int) values[0]; }
}
