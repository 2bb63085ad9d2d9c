// Stand-in of the PacketEvents API for the test host: entities the client forgets.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerDestroyEntities extends PacketWrapper {
    public WrapperPlayServerDestroyEntities(int[] ids) {
        super(ids);
    }

    public WrapperPlayServerDestroyEntities(PacketSendEvent event) {
        super(event);
    }

    public int[] getEntityIds() { return ((int[]) values[0]).clone(); }
}
