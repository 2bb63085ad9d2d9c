// Stand-in of the PacketEvents API for the test host: a packet from the client.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class PacketReceiveEvent extends ProtocolPacketEvent {
    public PacketReceiveEvent(User user, PacketTypeCommon type, PacketWrapper packet) {
        super(user, type, packet);
    }
}
