// Stand-in of the PacketEvents API for the test host: a user left.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;

public record UserDisconnectEvent(User getUser) {
}
