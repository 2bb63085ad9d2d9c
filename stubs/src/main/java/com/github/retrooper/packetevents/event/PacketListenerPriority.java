// Stand-in of the PacketEvents API for the test host: listeners are called from LOWEST to MONITOR.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
