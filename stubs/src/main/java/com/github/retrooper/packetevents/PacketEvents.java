// Stand-in of the PacketEvents API for the test host: the static entry point, set by the host.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static volatile PacketEventsAPI api;

    private PacketEvents() { }

    public static PacketEventsAPI getAPI() { return api; }

    public static void setAPI(PacketEventsAPI api) {
        PacketEvents.api = api;
    }
}
