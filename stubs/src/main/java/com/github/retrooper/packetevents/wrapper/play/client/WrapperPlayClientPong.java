// Stand-in of the PacketEvents API for the test host: the answer to a ping.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientPong extends PacketWrapper {
    public WrapperPlayClientPong(int id) {
        super(id);
    }

    public WrapperPlayClientPong(PacketReceiveEvent event) {
        super(event);
    }

    public int getId() { return (int) values[0]; }
}
