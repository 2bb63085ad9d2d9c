// Stand-in of the PacketEvents API for the test host: server versions, oldest first.
package com.github.retrooper.packetevents.manager.server;

public enum ServerVersion {
    V_1_21_4, V_26_1, V_26_3;

    public boolean isNewerThanOrEquals(ServerVersion other) { return compareTo(other) >= 0; }
}
