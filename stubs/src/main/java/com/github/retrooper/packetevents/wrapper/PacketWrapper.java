// Stand-in of the PacketEvents API for the test host: a packet's values, in the order of its value constructor.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;

public class PacketWrapper {
    /** The values as the value constructor took them. */
    protected final Object[] values;

    /** A packet without values. */
    public PacketWrapper() {
        values = new Object[0];
    }

    protected PacketWrapper(Object... values) {
        this.values = values;
    }

    /** Reads the values of the packet the event carries. */
    protected PacketWrapper(ProtocolPacketEvent event) {
        // Clones the values; PacketEvents decodes the buffer.
        values = event.getPacket().values.clone();
    }
}
