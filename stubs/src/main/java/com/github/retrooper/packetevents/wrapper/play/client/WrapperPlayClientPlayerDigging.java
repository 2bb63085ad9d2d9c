// Stand-in of the PacketEvents API for the test host: a digging action.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Only the action is kept, while the real PacketEvents packet also carries the block position and
 * face.
 */
public final class WrapperPlayClientPlayerDigging extends PacketWrapper {
    public WrapperPlayClientPlayerDigging(DiggingAction action) {
        super(action);
    }

    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) {
        super(event);
    }

    public DiggingAction getAction() { return (DiggingAction) values[0]; }
}
