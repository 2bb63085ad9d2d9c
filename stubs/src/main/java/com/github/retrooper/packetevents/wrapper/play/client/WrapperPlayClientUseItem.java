// Stand-in of the PacketEvents API for the test host: an item used in the air.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientUseItem extends PacketWrapper {
    public WrapperPlayClientUseItem(InteractionHand hand, float yaw, float pitch) {
        super(hand, yaw, pitch);
    }

    public WrapperPlayClientUseItem(PacketReceiveEvent event) {
        super(event);
    }

    public InteractionHand getHand() { return (InteractionHand) values[0]; }
    public float getYaw() { return (float) values[1]; }
    public float getPitch() { return (float) values[2]; }
}
