// Stand-in of the PacketEvents API for the test host: a player action.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientEntityAction extends PacketWrapper {
    /**
     * Lacks the entity id and jump boost.
     */
    public WrapperPlayClientEntityAction(Action action) {
        super(action);
    }

    public WrapperPlayClientEntityAction(PacketReceiveEvent event) {
        super(event);
    }

    public Action getAction() { return (Action) values[0]; }

    /** Exactly the actions Capture maps. */
    public enum Action {
        START_SPRINTING, STOP_SPRINTING, START_FLYING_WITH_ELYTRA, START_SNEAKING, STOP_SNEAKING, LEAVE_BED,
        START_JUMPING_WITH_HORSE, STOP_JUMPING_WITH_HORSE, OPEN_HORSE_INVENTORY
    }
}
