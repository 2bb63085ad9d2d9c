// Stand-in of PacketEvents' running side for the test host: users, listeners in priority order,
// packets built from console lines, and simulated clients that answer pings and end their ticks.
package stubs.host;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.event.UserDisconnectEvent;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.*;
import com.github.retrooper.packetevents.wrapper.play.server.*;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Keeps a table of joined clients and a list of registered listeners, and installs itself as the
 * PacketEvents API. Console commands become packet events, fired through the listeners by
 * priority. A packet named by text is looked up in IN or OUT to find its wrapper class, and a
 * constructor of that class is chosen and filled by reflection from the given values. Sent packets
 * reach a client only as recorded ping ids, which answerPings() later replays as PONG receive
 * events. tickEnd() fires CLIENT_TICK_END for each client whose protocol is 768 or above.
 */
public final class PacketHost {
    /** Wrapper of each packet type a console line may name; PacketWrapper for packets without values. */
    private static final Map<String, Kind> IN = new HashMap<>(), OUT = new HashMap<>();

    static {
        put(IN, WrapperPlayClientPlayerFlying.class, "x y z yaw pitch onGround", "PLAYER_POSITION", "PLAYER_POSITION_AND_ROTATION", "PLAYER_ROTATION", "PLAYER_FLYING");
        put(IN, WrapperPlayClientInteractEntity.class, "entityId ATTACK|INTERACT|INTERACT_AT", "INTERACT_ENTITY");
        put(IN, WrapperPlayClientAttack.class, "entityId", "ATTACK");
        put(IN, WrapperPlayClientAnimation.class, "MAIN_HAND|OFF_HAND", "ANIMATION");
        put(IN, WrapperPlayClientUseItem.class, "hand yaw pitch", "USE_ITEM");
        put(IN, WrapperPlayClientPlayerBlockPlacement.class, "hand", "PLAYER_BLOCK_PLACEMENT");
        put(IN, WrapperPlayClientPlayerDigging.class, "action", "PLAYER_DIGGING");
        put(IN, WrapperPlayClientHeldItemChange.class, "slot", "HELD_ITEM_CHANGE");
        put(IN, WrapperPlayClientEntityAction.class, "action", "ENTITY_ACTION");
        put(IN, WrapperPlayClientClickWindow.class, "windowId slot button clickType", "CLICK_WINDOW");
        put(IN, WrapperPlayClientPlayerInput.class, "forward left backward right jump shift sprint", "PLAYER_INPUT");
        put(IN, WrapperPlayClientPong.class, "id", "PONG");
        put(IN, WrapperPlayClientTeleportConfirm.class, "teleportId x y z yaw pitch", "TELEPORT_CONFIRM");
        put(IN, PacketWrapper.class, "", "CLIENT_TICK_END", "PUNCH", "CLOSE_WINDOW");
        put(OUT, WrapperPlayServerJoinGame.class, "entityId", "JOIN_GAME");
        put(OUT, WrapperPlayServerSpawnEntity.class, "entityId PLAYER|END_CRYSTAL|ZOMBIE x y z", "SPAWN_ENTITY");
        put(OUT, WrapperPlayServerDestroyEntities.class, "id,id,...", "DESTROY_ENTITIES");
        put(OUT, WrapperPlayServerEntityRelativeMove.class, "entityId dx dy dz", "ENTITY_RELATIVE_MOVE");
        put(OUT, WrapperPlayServerEntityRelativeMoveAndRotation.class, "entityId dx dy dz", "ENTITY_RELATIVE_MOVE_AND_ROTATION");
        put(OUT, WrapperPlayServerEntityTeleport.class, "entityId x y z relativeMask", "ENTITY_TELEPORT");
        put(OUT, WrapperPlayServerEntityPositionSync.class, "entityId x y z", "ENTITY_POSITION_SYNC");
        put(OUT, WrapperPlayServerEntityMetadata.class, "entityId index=value...", "ENTITY_METADATA");
        put(OUT, WrapperPlayServerUpdateAttributes.class, "entityId key=value...", "UPDATE_ATTRIBUTES");
        put(OUT, WrapperPlayServerEntityVelocity.class, "entityId x y z", "ENTITY_VELOCITY");
        put(OUT, WrapperPlayServerExplosion.class, "[x y z]", "EXPLOSION");
        put(OUT, WrapperPlayServerDamageEvent.class, "entityId", "DAMAGE_EVENT");
        put(OUT, WrapperPlayServerEntityStatus.class, "entityId status", "ENTITY_STATUS");
        put(OUT, WrapperPlayServerPlayerPositionAndLook.class, "teleportId x y z relativeMask", "PLAYER_POSITION_AND_LOOK");
        put(OUT, WrapperPlayServerHeldItemChange.class, "slot", "HELD_ITEM_CHANGE");
        put(OUT, WrapperPlayServerRespawn.class, "keptData", "RESPAWN");
        put(OUT, WrapperPlayServerPing.class, "id", "PING");
        put(OUT, PacketWrapper.class, "", "PLAYER_ROTATION", "OPEN_WINDOW", "OPEN_HORSE_WINDOW", "CLOSE_WINDOW");
    }

    private static void put(Map<String, Kind> map, Class<?> wrapper, String usage, String... types) {
        for (var type : types) map.put(type, new Kind(wrapper, usage));
    }

    /** A packet's wrapper and the names of its values, for messages. */
    private record Kind(Class<?> wrapper, String usage) {
    }

    /** A connected client: its user, protocol and the ping ids written to it and not yet answered. */
    private record Client(User user, int protocol, List<Integer> pings) {
    }

    private final Consumer<String> out;
    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();
    private final Map<UUID, Client> clients = Collections.synchronizedMap(new LinkedHashMap<>());

    public PacketHost(Consumer<String> out) {
        this.out = out;
        var events = new PacketEventsAPI.EventManager() {
            @Override
            public void registerListener(PacketListenerAbstract listener) {
                listeners.add(listener);
            }

            @Override
            public void unregisterListener(PacketListenerAbstract listener) {
                listeners.remove(listener);
            }
        };
        // The server version is always V_26_3 here, where PacketEvents reports the version of the
        // running server. Sending a packet to a channel writes nothing to a network: it only
        // passes the packet to deliver for the client whose channel is that very object.
        PacketEvents.setAPI(new PacketEventsAPI(events,
                player -> user(((org.bukkit.entity.Player) player).getUniqueId()),
                () -> ServerVersion.V_26_3,
                (channel, packet) -> clients().stream().filter(c -> c.user().getChannel() == channel)
                        .findFirst().ifPresent(c -> deliver(c, packet))));
    }

    public void join(UUID uuid, String name, int entityId, int protocol) {
        ClientVersion version = null;
        for (var known : ClientVersion.values())
            if (known.getProtocolVersion() <= protocol) version = known;
        clients.put(uuid, new Client(new User(uuid, name, entityId, new Object(), version), protocol,
                Collections.synchronizedList(new ArrayList<>())));
    }

    public void quit(UUID uuid) {
        var client = clients.remove(uuid);
        if (client != null) fire(l -> l.onUserDisconnect(new UserDisconnectEvent(client.user())));
    }

    public void packet(boolean fromClient, UUID uuid, String type, List<String> values) {
        var client = clients.get(uuid);
        if (client == null) throw new IllegalArgumentException("no packet user for " + uuid);
        var name = type.toUpperCase(Locale.ROOT);
        var table = fromClient ? IN : OUT;
        var kind = table.get(name);
        if (kind == null)
            throw new IllegalArgumentException("unknown " + (fromClient ? "in" : "out") + " packet " + type
                    + "; known: " + String.join(" ", new TreeSet<>(table.keySet())));
        var packet = build(name, kind, values);
        if (fromClient) {
            receive(client, PacketType.Play.Client.valueOf(name), packet);
        } else {
            var event = new PacketSendEvent(client.user(), PacketType.Play.Server.valueOf(name), packet);
            fire(l -> l.onPacketSend(event));
            if (!event.isCancelled()) deliver(client, packet);
        }
    }

    public void answerPings() {
        for (var client : clients()) {
            List<Integer> ids;
            synchronized (client.pings()) {
                ids = new ArrayList<>(client.pings());
                client.pings().clear();
            }
            for (int id : ids) receive(client, PacketType.Play.Client.PONG, new WrapperPlayClientPong(id));
        }
    }

    public void tickEnd() {
        for (var client : clients())
            if (client.protocol() >= 768) receive(client, PacketType.Play.Client.CLIENT_TICK_END, new PacketWrapper());
    }

    private User user(UUID uuid) {
        var client = clients.get(uuid);
        return client == null ? null : client.user();
    }

    private List<Client> clients() {
        synchronized (clients) {
            return new ArrayList<>(clients.values());
        }
    }

    /** The client takes a packet; it will answer a ping at the next answerPings(). */
    private static void deliver(Client client, PacketWrapper packet) {
        // Unlike a real connection, every packet other than a ping is dropped here. A ping only
        // adds its id to the client's pending list, and no PONG follows until answerPings() is
        // called.
        if (packet instanceof WrapperPlayServerPing ping) client.pings().add(ping.getId());
    }

    private void receive(Client client, PacketType.Play.Client type, PacketWrapper packet) {
        var event = new PacketReceiveEvent(client.user(), type, packet);
        fire(l -> l.onPacketReceive(event));
    }

    /** Calls each listener from LOWEST to MONITOR (in registration order within a priority); errors are printed. */
    private void fire(Consumer<PacketListenerAbstract> call) {
        var ordered = new ArrayList<>(listeners);
        ordered.sort(Comparator.comparing(PacketListenerAbstract::getPriority));
        for (var listener : ordered) {
            try {
                call.accept(listener);
            } catch (RuntimeException problem) {
                out.accept("[packetevents] " + listener.getClass().getSimpleName() + " failed: " + problem);
            }
        }
    }

    /** Builds the wrapper through its value constructor that takes this many values. */
    private static PacketWrapper build(String type, Kind kind, List<String> values) {
        for (Constructor<?> candidate : kind.wrapper().getConstructors()) {
            var params = candidate.getParameterTypes();
            int last = params.length - 1;
            boolean rest = candidate.isVarArgs();
            if (last == 0 && ProtocolPacketEvent.class.isAssignableFrom(params[0])
                    || (rest ? values.size() < last : values.size() != params.length)) continue;
            var args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                if (rest && i == last) {
                    var tail = values.subList(i, values.size());
                    args[i] = Array.newInstance(params[i].getComponentType(), tail.size());
                    for (int j = 0; j < tail.size(); j++) Array.set(args[i], j, value(type, params[i].getComponentType(), tail.get(j)));
                } else {
                    args[i] = value(type, params[i], values.get(i));
                }
            }
            try {
                return (PacketWrapper) candidate.newInstance(args);
            } catch (ReflectiveOperationException failed) {
                throw new IllegalStateException(failed);
            }
        }
        throw new IllegalArgumentException(type + " takes " + (kind.usage().isEmpty() ? "no values" : kind.usage())
                + ", got " + values.size() + " values");
    }

    /** One value: a number, true/false, an enum or entity type name, ids "1,2,3", "index=value" metadata
     *  (value 20.0f a Float, 1b a Byte, a pose name, else an int) or "key=value" attributes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(String type, Class<?> kind, String text) {
        try {
            if (kind == int.class) return Integer.parseInt(text);
            if (kind == double.class) return Double.parseDouble(text);
            if (kind == float.class) return Float.parseFloat(text);
            if (kind == boolean.class && (text.equals("true") || text.equals("false"))) return Boolean.parseBoolean(text);
            if (kind == int[].class) return Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
            if (kind.isEnum()) return Enum.valueOf((Class) kind, text.toUpperCase(Locale.ROOT));
            if (kind == EntityType.class) return EntityTypes.class.getField(text.toUpperCase(Locale.ROOT)).get(null);
            int split = text.indexOf('=');
            if (split > 0 && kind == WrapperPlayServerUpdateAttributes.Property.class)
                return new WrapperPlayServerUpdateAttributes.Property(text.substring(0, split), Double.parseDouble(text.substring(split + 1)));
            if (split > 0 && kind == EntityData.class) {
                var data = text.substring(split + 1);
                Object parsed = data.endsWith("f") ? (Object) Float.parseFloat(data)
                        : data.endsWith("b") ? (Object) Byte.parseByte(data.substring(0, data.length() - 1))
                        : Character.isLetter(data.charAt(0)) ? EntityPose.valueOf(data.toUpperCase(Locale.ROOT))
                        : (Object) Integer.parseInt(data);
                return new EntityData(Integer.parseInt(text.substring(0, split)), parsed);
            }
        } catch (IllegalArgumentException | ReflectiveOperationException | IndexOutOfBoundsException wrong) {
            // reported below
        }
        String expected = kind.isEnum() ? "one of " + Arrays.toString(kind.getEnumConstants())
                : kind == EntityType.class ? "one of " + Arrays.stream(EntityTypes.class.getFields()).map(f -> f.getName()).toList()
                : kind == int[].class ? "a list of ids like 1,2,3"
                : kind == EntityData.class ? "index=value (20.0f, 1b, a pose name, or an int)"
                : kind.isRecord() ? "key=number" : "a " + kind.getSimpleName();
        throw new IllegalArgumentException(type + ": '" + text + "' is not " + expected);
    }
}
