// Stand-in of the PacketEvents API for the test host: the server selects a hotbar slot.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerHeldItemChange extends PacketWrapper {
    public WrapperPlayServerHeldItemChange(int slot) {
        super(slot);
    }

    public WrapperPlayServerHeldItemChange(PacketSendEvent event) {
        super(event);
    }

    public int getSlot() { return (int) values[0]; }
}
