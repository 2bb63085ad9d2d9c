// Stand-in of the PacketEvents API for the test host: an interaction with an entity.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Only the entity id and action are kept, while the real PacketEvents wrapper also gives the hand,
 * the target point and the sneaking flag.
 */
public final class WrapperPlayClientInteractEntity extends PacketWrapper {
    public WrapperPlayClientInteractEntity(int entityId, InteractAction action) {
        super(entityId, action);
    }

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        super(event);
    }

    public int getEntityId() { return (int) values[0]; }
    public InteractAction getAction() { return (InteractAction) values[1]; }

    public enum InteractAction {
        ATTACK, INTERACT, INTERACT_AT
    }
}
