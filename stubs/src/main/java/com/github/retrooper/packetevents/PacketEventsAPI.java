// Stand-in of the PacketEvents API for the test host: the managers the plug-in reaches.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public record PacketEventsAPI(EventManager getEventManager, PlayerManager getPlayerManager,
                              ServerManager getServerManager, ProtocolManager getProtocolManager) {
    public interface EventManager {
        void registerListener(PacketListenerAbstract listener);

        void unregisterListener(PacketListenerAbstract listener);
    }

    public interface PlayerManager {
        /** The user of an org.bukkit.entity.Player, or null. */
        User getUser(Object player);
    }

    public interface ServerManager {
        ServerVersion getVersion();
    }

    public interface ProtocolManager {
        /** Hands the packet to the client of that channel; no listener sees it. */
        void writePacketSilently(Object channel, PacketWrapper packet);
    }
}
