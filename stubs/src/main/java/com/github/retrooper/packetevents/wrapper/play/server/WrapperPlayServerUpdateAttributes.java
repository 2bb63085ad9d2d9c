// Stand-in of the PacketEvents API for the test host: attribute values of an entity.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;

public final class WrapperPlayServerUpdateAttributes extends PacketWrapper {
    public WrapperPlayServerUpdateAttributes(int entityId, Property... properties) {
        super(entityId, properties);
    }

    public WrapperPlayServerUpdateAttributes(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() { return (int) values[0]; }
    public List<Property> getProperties() { return List.of((Property[]) values[1]); }

    /**
     * Here calcValue is a stored number, while in PacketEvents it applies the property's modifiers
     * to its base value.
     */
    public record Property(String getKey, double calcValue) { }
}
