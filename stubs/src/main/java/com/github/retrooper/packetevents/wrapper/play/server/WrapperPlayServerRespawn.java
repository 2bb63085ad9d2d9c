// Stand-in of the PacketEvents API for the test host: a respawn with its kept-data flags.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerRespawn extends PacketWrapper {
    public WrapperPlayServerRespawn(int keptData) {
        super(keptData);
    }

    public WrapperPlayServerRespawn(PacketSendEvent event) {
        super(event);
    }

    public int getKeptData() { return (int) values[0]; }
}
