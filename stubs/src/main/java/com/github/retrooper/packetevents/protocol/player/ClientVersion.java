// Stand-in of the PacketEvents API for the test host: client versions with their protocol numbers, oldest first.
package com.github.retrooper.packetevents.protocol.player;

public enum ClientVersion {
    /**
     * Five versions only, unlike PacketEvents' full list.
     */
    V_1_8(47), V_1_20_5(766), V_1_21(767), V_1_21_2(768), V_1_21_4(769);

    private final int protocol;

    ClientVersion(int protocol) {
        this.protocol = protocol;
    }

    public int getProtocolVersion() { return protocol; }

    public boolean isNewerThanOrEquals(ClientVersion other) { return protocol >= other.protocol; }
}
