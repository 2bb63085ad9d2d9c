// Stand-in of the PacketEvents API for the test host: the player's own entity id.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerJoinGame extends PacketWrapper {
    public WrapperPlayServerJoinGame(int entityId) {
        super(entityId);
    }

    public WrapperPlayServerJoinGame(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() { return (int) values[0]; }
}
