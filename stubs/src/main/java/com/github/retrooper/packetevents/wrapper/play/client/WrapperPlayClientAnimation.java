// Stand-in of the PacketEvents API for the test host: an arm swing.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientAnimation extends PacketWrapper {
    public WrapperPlayClientAnimation(InteractionHand hand) {
        super(hand);
    }

    public WrapperPlayClientAnimation(PacketReceiveEvent event) {
        super(event);
    }

    public InteractionHand getHand() { return (InteractionHand) values[0]; }
}
