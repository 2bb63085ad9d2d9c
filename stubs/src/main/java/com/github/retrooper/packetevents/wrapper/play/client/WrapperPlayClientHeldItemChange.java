// Stand-in of the PacketEvents API for the test host: the selected hotbar slot.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientHeldItemChange extends PacketWrapper {
    public WrapperPlayClientHeldItemChange(int slot) {
        super(slot);
    }

    public WrapperPlayClientHeldItemChange(PacketReceiveEvent event) {
        super(event);
    }

    public int getSlot() { return (int) values[0]; }
}
