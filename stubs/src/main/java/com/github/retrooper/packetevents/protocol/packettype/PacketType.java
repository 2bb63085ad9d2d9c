// Stand-in of the PacketEvents API for the test host: the play packet types Capture tells apart, plus PING.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() { }

    public static final class Play {
        private Play() { }

        /**
         * Each constant here is only a name, unlike PacketEvents, whose play packet types also
         * give a protocol id for each client version.
         */
        public enum Client implements PacketTypeCommon {
            CLIENT_TICK_END, PLAYER_POSITION, PLAYER_POSITION_AND_ROTATION, PLAYER_ROTATION, PLAYER_FLYING,
            INTERACT_ENTITY, ATTACK, ANIMATION, PUNCH, USE_ITEM, PLAYER_BLOCK_PLACEMENT, PLAYER_DIGGING,
            HELD_ITEM_CHANGE, ENTITY_ACTION, CLICK_WINDOW, CLOSE_WINDOW, PLAYER_INPUT, PONG, TELEPORT_CONFIRM;

            @Override
            public String getName() { return name(); }
        }

        public enum Server implements PacketTypeCommon {
            JOIN_GAME, SPAWN_ENTITY, DESTROY_ENTITIES, ENTITY_RELATIVE_MOVE, ENTITY_RELATIVE_MOVE_AND_ROTATION,
            ENTITY_TELEPORT, ENTITY_POSITION_SYNC, ENTITY_METADATA, UPDATE_ATTRIBUTES, ENTITY_VELOCITY, EXPLOSION,
            DAMAGE_EVENT, ENTITY_STATUS, PLAYER_POSITION_AND_LOOK, PLAYER_ROTATION, OPEN_WINDOW, OPEN_HORSE_WINDOW,
            CLOSE_WINDOW, HELD_ITEM_CHANGE, RESPAWN, PING;

            @Override
            public String getName() { return name(); }
        }
    }
}
