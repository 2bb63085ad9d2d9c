// Stand-in of the PacketEvents API for the test host: a ping the client answers with a pong of the same id.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerPing extends PacketWrapper {
    public WrapperPlayServerPing(int id) {
        super(id);
    }

    public WrapperPlayServerPing(PacketSendEvent event) {
        super(event);
    }

    public int getId() { return (int) values[0]; }
}
