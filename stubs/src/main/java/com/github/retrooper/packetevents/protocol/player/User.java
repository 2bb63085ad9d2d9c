// Stand-in of the PacketEvents API for the test host: one connection, in PLAY from its join.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.protocol.ConnectionState;

import java.util.UUID;

public record User(UUID getUUID, String getName, int getEntityId, Object getChannel, ClientVersion getClientVersion) {
    /**
     * Always PLAY, unlike PacketEvents.
     */
    public ConnectionState getConnectionState() { return ConnectionState.PLAY; }
}
