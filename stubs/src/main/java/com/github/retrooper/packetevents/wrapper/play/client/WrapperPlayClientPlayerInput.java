// Stand-in of the PacketEvents API for the test host: the movement keys held.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientPlayerInput extends PacketWrapper {
    public WrapperPlayClientPlayerInput(boolean forward, boolean left, boolean backward, boolean right, boolean jump, boolean shift, boolean sprint) {
        super(forward, left, backward, right, jump, shift, sprint);
    }

    public WrapperPlayClientPlayerInput(PacketReceiveEvent event) {
        super(event);
    }

    public boolean isForward() { return (boolean) values[0]; }
    public boolean isLeft() { return (boolean) values[1]; }
    public boolean isBackward() { return (boolean) values[2]; }
    public boolean isRight() { return (boolean) values[3]; }
    public boolean isJump() { return (boolean) values[4]; }
    public boolean isShift() { return (boolean) values[5]; }
    public boolean isSprint() { return (boolean) values[6]; }
}
