// Stand-in of the PacketEvents API for the test host: an entity status code.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityStatus extends PacketWrapper {
    public WrapperPlayServerEntityStatus(int entityId, int status) {
        super(entityId, status);
    }

    public WrapperPlayServerEntityStatus(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() { return (int) values[0]; }
    public int getStatus() { return (int) values[1]; }
}
