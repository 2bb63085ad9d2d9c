// Stand-in of the PacketEvents API for the test host: an item used on a block.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientPlayerBlockPlacement extends PacketWrapper {
    /**
     * Only the hand, unlike PacketEvents.
     */
    public WrapperPlayClientPlayerBlockPlacement(InteractionHand hand) {
        super(hand);
    }

    public WrapperPlayClientPlayerBlockPlacement(PacketReceiveEvent event) {
        super(event);
    }

    public InteractionHand getHand() { return (InteractionHand) values[0]; }
}
