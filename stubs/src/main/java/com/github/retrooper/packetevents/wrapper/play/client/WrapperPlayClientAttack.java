// Stand-in of the PacketEvents API for the test host: an attack on an entity.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientAttack extends PacketWrapper {
    public WrapperPlayClientAttack(int entityId) {
        super(entityId);
    }

    public WrapperPlayClientAttack(PacketReceiveEvent event) {
        super(event);
    }

    public int getEntityId() { return (int) values[0]; }
}
