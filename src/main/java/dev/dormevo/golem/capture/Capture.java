/*
 * Watches play-state packets in both directions and turns each recognised packet into a call on a
 * per-player Viewer, passing plain numbers, characters or short tokens instead of library wrapper
 * objects. A Viewer is created lazily for a player on that player's first eligible packet, inbound
 * or outbound, and is kept in a shared UUID map until disconnect or forget removes it. Both the
 * receive and send paths read the event's cancelled flag, and most calls pass it on. Any
 * RuntimeException thrown while decoding or handling one packet is passed to the error callback
 * and goes no further.
 */
package dev.dormevo.golem.capture;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.event.UserDisconnectEvent;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAttack;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDamageEvent;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityPositionSync;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityStatus;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerExplosion;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRespawn;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public final class Capture extends PacketListenerAbstract {
    /**
     * Process-wide counter shared by every Capture instance; each new Viewer takes the next value
     * as its session number, starting at 1.
     */
    private static final AtomicInteger SESSIONS = new AtomicInteger();

    /**
     * Keyed by player UUID. ConcurrentHashMap lets lazy inserts from packet callbacks and removals
     * happen while viewers() is being iterated.
     */
    private final Map<UUID, Viewer> viewers = new ConcurrentHashMap<>();
    private final Viewer.Sink sink;
    private final BiConsumer<String, Throwable> errors;
    /**
     * Fixed once at construction and handed to every Viewer created afterwards.
     */
    private final boolean confirmationMoves;
    /**
     * Read once from the system property dormevo.golem.parity and false unless it is set to true.
     * When true, cancelled entity movement packets are still applied.
     */
    private final boolean parity = Boolean.getBoolean("dormevo.golem.parity");

    public Capture(Viewer.Sink sink, BiConsumer<String, Throwable> errors) {
        // MONITOR priority, so each handler's isCancelled reflects what earlier listeners decided.
        super(PacketListenerPriority.MONITOR);
        this.sink = sink;
        this.errors = errors;
        var server = PacketEvents.getAPI().getServerManager().getVersion();
        // True only when the running server reports ServerVersion.V_26_3 or newer.
        this.confirmationMoves = server.isNewerThanOrEquals(ServerVersion.V_26_3);
    }

    /**
     * Null for a player who has not yet produced an eligible packet, or whose Viewer was removed.
     */
    public Viewer viewer(UUID id) {
        return viewers.get(id);
    }

    /**
     * Live view of the map, not a snapshot: viewers added or removed during iteration may or may
     * not appear.
     */
    public Collection<Viewer> viewers() {
        return viewers.values();
    }

    /**
     * Capture does not stop for a player who is still connected. Their next eligible packet
     * creates a fresh Viewer with a new session number.
     */
    public void forget(UUID id) {
        viewers.remove(id);
    }

    /**
     * Returns the stored Viewer, or builds one only for a user with a UUID, a readable PLAY
     * connection state and a channel. Otherwise it returns null and the caller ignores the packet.
     */
    private Viewer viewerOf(User user) {
        if (user == null || user.getUUID() == null)
            return null;
        var existing = viewers.get(user.getUUID());
        if (existing != null)
            return existing;
        ConnectionState state;
        // getConnectionState may throw IllegalStateException when the state cannot be read, and
        // that counts as not ready.
        try {
            state = user.getConnectionState();
        } catch (IllegalStateException unknown) {
            return null;
        }
        if (state != ConnectionState.PLAY || user.getChannel() == null)
            return null;
        // Clients at 1.21.2 or newer are flagged as sending tick ends. An unknown client version
        // counts as older and gets protocol version 0.
        var tickEnds = user.getClientVersion() != null && user.getClientVersion().isNewerThanOrEquals(ClientVersion.V_1_21_2);
        var version = user.getClientVersion() == null ? 0 : user.getClientVersion().getProtocolVersion();
        var viewer = new Viewer(user.getUUID(), user.getName(), SESSIONS.incrementAndGet(),
                user.getEntityId(), version, user.getChannel(), tickEnds, confirmationMoves, sink);
        // Two threads can build a Viewer for the same user at once. putIfAbsent keeps whichever
        // was stored first and the other object is dropped, although its session number is already
        // used up.
        var raced = viewers.putIfAbsent(user.getUUID(), viewer);
        return raced != null ? raced : viewer;
    }

    @Override
    public void onUserDisconnect(UserDisconnectEvent event) {
        // ConcurrentHashMap rejects null keys, so both nulls are checked before removal.
        if (event.getUser() != null && event.getUser().getUUID() != null)
            viewers.remove(event.getUser().getUUID());
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        var type = event.getPacketType();
        if (!(type instanceof PacketType.Play.Client play))
            return;
        var viewer = viewerOf(event.getUser());
        if (viewer == null)
            return;
        // The exception is reported with the packet name and swallowed, so later packets are still
        // processed.
        try {
            receive(viewer, event, play);
        } catch (RuntimeException problem) {
            errors.accept("packet " + type.getName(), problem);
        }
    }

    /**
     * Dispatches on the client packet type. Every Viewer call gets the cancelled flag except tick
     * end, pong and teleport confirm.
     */
    private void receive(Viewer viewer, PacketReceiveEvent event, PacketType.Play.Client type) {
        var cancelled = event.isCancelled();
        switch (type) {
            case CLIENT_TICK_END -> viewer.tickEnd();
            case PLAYER_POSITION, PLAYER_POSITION_AND_ROTATION, PLAYER_ROTATION, PLAYER_FLYING -> {
                var packet = new WrapperPlayClientPlayerFlying(event);
                // Position packets set moved and rotation packets set turned, with both set for
                // the combined type. PLAYER_FLYING sets neither, yet all wrapper location values
                // are still passed.
                var moved = type == PacketType.Play.Client.PLAYER_POSITION || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
                var turned = type == PacketType.Play.Client.PLAYER_ROTATION || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
                var at = packet.getLocation();
                viewer.movement(moved, turned, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch(), packet.isOnGround(), cancelled);
            }
            case INTERACT_ENTITY -> {
                var packet = new WrapperPlayClientInteractEntity(event);
                // Every action other than ATTACK is reported as a plain interaction.
                if (packet.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK)
                    viewer.attack(packet.getEntityId(), cancelled);
                else
                    viewer.interact(packet.getEntityId(), cancelled);
            }
            // The standalone ATTACK packet carries only the entity id and is reported the same way
            // as an INTERACT_ENTITY attack.
            case ATTACK -> viewer.attack(new WrapperPlayClientAttack(event).getEntityId(), cancelled);
            // The hand is encoded as a character: 'O' for off hand, 'W' otherwise. PUNCH packets
            // use 'M'.
            case ANIMATION -> viewer.swing(new WrapperPlayClientAnimation(event).getHand() == InteractionHand.OFF_HAND ? 'O' : 'W', cancelled);
            case PUNCH -> viewer.swing('M', cancelled);
            case USE_ITEM -> {
                var packet = new WrapperPlayClientUseItem(event);
                // The second argument is false for item use and true for block placement. Block
                // placements pass 0f for both angles.
                viewer.use(packet.getHand() == InteractionHand.OFF_HAND, false, packet.getYaw(), packet.getPitch(), cancelled);
            }
            case PLAYER_BLOCK_PLACEMENT ->
                    viewer.use(new WrapperPlayClientPlayerBlockPlacement(event).getHand() == InteractionHand.OFF_HAND, true, 0f, 0f, cancelled);
            case PLAYER_DIGGING ->
                    viewer.dig(digAction(new WrapperPlayClientPlayerDigging(event).getAction()), cancelled);
            case HELD_ITEM_CHANGE ->
                    viewer.slot(new WrapperPlayClientHeldItemChange(event).getSlot(), cancelled);
            case ENTITY_ACTION -> {
                // actionToken returns null only for a null action, so only that case goes
                // unreported.
                var token = actionToken(new WrapperPlayClientEntityAction(event).getAction());
                if (token != null)
                    viewer.action(token, cancelled);
            }
            case CLICK_WINDOW -> {
                var click = new WrapperPlayClientClickWindow(event);
                viewer.click(click.getWindowId(), click.getSlot(), click.getButton(),
                        clickMode(click.getWindowClickType()), cancelled);
            }
            case CLOSE_WINDOW -> viewer.closeWindow(cancelled);
            case PLAYER_INPUT -> {
                var packet = new WrapperPlayClientPlayerInput(event);
                // Packs held keys into a bit mask: forward 1, left 2, backward 4, right 8, jump
                // 16, shift 32, sprint 64. For example, forward plus sprint gives 65.
                var keys = 0;
                if (packet.isForward()) keys |= 1;
                if (packet.isLeft()) keys |= 2;
                if (packet.isBackward()) keys |= 4;
                if (packet.isRight()) keys |= 8;
                if (packet.isJump()) keys |= 16;
                if (packet.isShift()) keys |= 32;
                if (packet.isSprint()) keys |= 64;
                viewer.input(keys, cancelled);
            }
            // Pong ids are passed on here without checking Pings.ours.
            case PONG -> viewer.pong(new WrapperPlayClientPong(event).getId());
            case TELEPORT_CONFIRM -> {
                var packet = new WrapperPlayClientTeleportConfirm(event);
                viewer.teleportConfirm(packet.getTeleportId(), packet.getX(), packet.getY(), packet.getZ(), packet.getYaw(), packet.getPitch());
            }
            default -> {
            }
        }
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        var type = event.getPacketType();
        if (!(type instanceof PacketType.Play.Server play))
            return;
        var viewer = viewerOf(event.getUser());
        if (viewer == null)
            return;
        try {
            send(viewer, event, play);
        } catch (RuntimeException problem) {
            errors.accept("packet " + type.getName(), problem);
        }
    }

    /**
     * Outbound counterpart of receive. Spawn, destroy, metadata, attributes, windows, held item
     * and respawn are skipped when cancelled. Velocity, explosion, damage, status and player
     * teleport or rotation are passed on with the flag instead.
     */
    private void send(Viewer viewer, PacketSendEvent event, PacketType.Play.Server type) {
        var cancelled = event.isCancelled();
        switch (type) {
            // Not filtered by cancellation. The entity id set here is what metadata and attributes
            // compare against.
            case JOIN_GAME -> viewer.entityId(new WrapperPlayServerJoinGame(event).getEntityId());
            case SPAWN_ENTITY -> {
                if (cancelled)
                    return;
                var packet = new WrapperPlayServerSpawnEntity(event);
                // Only players and end crystals are told apart; any other entity is spawned with
                // both flags false.
                var player = EntityTypes.PLAYER.equals(packet.getEntityType());
                var crystal = EntityTypes.END_CRYSTAL.equals(packet.getEntityType());
                var at = packet.getPosition();
                viewer.spawn(packet.getEntityId(), player, crystal, at.getX(), at.getY(), at.getZ());
            }
            case DESTROY_ENTITIES -> {
                if (!cancelled)
                    viewer.destroy(new WrapperPlayServerDestroyEntities(event).getEntityIds());
            }
            case ENTITY_RELATIVE_MOVE -> {
                // Cancelled moves are normally dropped. With parity on they are applied anyway,
                // and relativeMove is not told they were cancelled.
                if (cancelled && !parity)
                    return;
                var packet = new WrapperPlayServerEntityRelativeMove(event);
                viewer.relativeMove(packet.getEntityId(), fixed(packet.getDeltaX()), fixed(packet.getDeltaY()), fixed(packet.getDeltaZ()));
            }
            case ENTITY_RELATIVE_MOVE_AND_ROTATION -> {
                if (cancelled && !parity)
                    return;
                var packet = new WrapperPlayServerEntityRelativeMoveAndRotation(event);
                // The rotation in this packet is ignored; only the position delta is forwarded.
                viewer.relativeMove(packet.getEntityId(), fixed(packet.getDeltaX()), fixed(packet.getDeltaY()), fixed(packet.getDeltaZ()));
            }
            case ENTITY_TELEPORT -> {
                if (cancelled && !parity)
                    return;
                var packet = new WrapperPlayServerEntityTeleport(event);
                var at = packet.getPosition();
                // A missing flag set counts as fully absolute, and only the low three bits of the
                // mask are passed on.
                var relative = packet.getRelativeFlags() == null ? 0 : packet.getRelativeFlags().getFullMask();
                viewer.absoluteMove(packet.getEntityId(), at.getX(), at.getY(), at.getZ(), relative & 7);
            }
            case ENTITY_POSITION_SYNC -> {
                if (cancelled && !parity)
                    return;
                var packet = new WrapperPlayServerEntityPositionSync(event);
                var at = packet.getValues().getPosition();
                // Position sync packets are always applied as fully absolute.
                viewer.absoluteMove(packet.getId(), at.getX(), at.getY(), at.getZ(), 0);
            }
            case ENTITY_METADATA -> {
                if (!cancelled)
                    metadata(viewer, new WrapperPlayServerEntityMetadata(event));
            }
            case UPDATE_ATTRIBUTES -> {
                if (!cancelled)
                    attributes(viewer, new WrapperPlayServerUpdateAttributes(event));
            }
            case ENTITY_VELOCITY -> {
                var packet = new WrapperPlayServerEntityVelocity(event);
                var velocity = packet.getVelocity();
                viewer.velocity(packet.getEntityId(), velocity.getX(), velocity.getY(), velocity.getZ(), cancelled);
            }
            case EXPLOSION -> {
                var knockback = new WrapperPlayServerExplosion(event).getKnockback();
                // An explosion without knockback is passed as null rather than as a zero vector.
                viewer.explosion(knockback == null ? null : new double[]{knockback.getX(), knockback.getY(), knockback.getZ()}, cancelled);
            }
            case DAMAGE_EVENT -> viewer.damage(new WrapperPlayServerDamageEvent(event).getEntityId(), cancelled);
            case ENTITY_STATUS -> {
                var packet = new WrapperPlayServerEntityStatus(event);
                viewer.status(packet.getEntityId(), packet.getStatus(), cancelled);
            }
            case PLAYER_POSITION_AND_LOOK -> {
                var packet = new WrapperPlayServerPlayerPositionAndLook(event);
                // Keeps only the low three bits of the relative mask, as for entity teleports.
                viewer.serverTeleport(packet.getTeleportId(), packet.getX(), packet.getY(), packet.getZ(), packet.getRelativeMask() & 7, cancelled);
            }
            case PLAYER_ROTATION -> viewer.serverRotation(cancelled);
            case OPEN_WINDOW, OPEN_HORSE_WINDOW -> {
                if (!cancelled)
                    viewer.windowOpened();
            }
            case CLOSE_WINDOW -> {
                if (!cancelled)
                    viewer.windowClosedByServer();
            }
            case HELD_ITEM_CHANGE -> {
                if (!cancelled)
                    viewer.serverSlot(new WrapperPlayServerHeldItemChange(event).getSlot());
            }
            case RESPAWN -> {
                if (!cancelled) {
                    var packet = new WrapperPlayServerRespawn(event);
                    // Passes true when bit 0x02 of the kept-data flags is clear and false when it
                    // is set.
                    viewer.respawn((packet.getKeptData() & 0x02) == 0);
                }
            }
            default -> {
            }
        }
    }

    /**
     * The entity id is fixed for the whole packet, so every entry takes the same branch. For other
     * entities only index 9 Float values are reported through health. For the viewer's own entity,
     * bit 0x01 of an index 8 Byte becomes the using flag and an index 6 enum becomes a pose code.
     * Both go out together in one ownState call after the loop, and the last matching entry wins.
     */
    private static void metadata(Viewer viewer, WrapperPlayServerEntityMetadata packet) {
        var entity = packet.getEntityId();
        Boolean using = null;
        Integer pose = null;
        for (var data : packet.getEntityMetadata()) {
            var value = data.getValue();
            if (entity != viewer.entityId) {
                if (data.getIndex() == 9 && value instanceof Float health)
                    viewer.health(entity, health);
                continue;
            }
            if (data.getIndex() == 8 && value instanceof Byte flags)
                using = (flags & 0x01) != 0;
            else if (data.getIndex() == 6 && value instanceof Enum<?> entityPose)
                pose = switch (entityPose.name()) {
                    case "FALL_FLYING" -> 1;
                    case "SWIMMING" -> 3;
                    case "SPIN_ATTACK" -> 4;
                    case "CROUCHING" -> 5;
                    default -> 0;
                };
        }
        // Sent only if at least one of the two values appeared; the one that did not appear stays
        // null.
        if (entity == viewer.entityId && (using != null || pose != null))
            viewer.ownState(using, pose);
    }

    /**
     * Only the viewer's own entity is handled. ownAttributes is called even when neither attribute
     * is present, with both arguments null.
     */
    private static void attributes(Viewer viewer, WrapperPlayServerUpdateAttributes packet) {
        if (packet.getEntityId() != viewer.entityId)
            return;
        Double speed = null;
        Double scale = null;
        for (var property : packet.getProperties()) {
            // Keys are lowercased and matched by suffix, so a namespaced key ending in
            // attack_speed still matches. A null key becomes empty and matches neither suffix. A
            // later matching property overwrites an earlier one.
            var key = property.getKey() == null ? "" : property.getKey().toLowerCase(Locale.ROOT);
            if (key.endsWith("attack_speed"))
                speed = property.calcValue();
            else if (key.endsWith("scale"))
                scale = property.calcValue();
        }
        viewer.ownAttributes(speed, scale);
    }

    /**
     * Scales a delta to units of 1/4096 and rounds half up. For example, 0.25 gives 1024 and
     * 1/8192 gives 1.
     */
    private static long fixed(double delta) {
        return Math.round(delta * 4096.0);
    }

    /**
     * Maps each DiggingAction to a fixed code from 0 to 8; a null action gives -1.
     */
    static int digAction(DiggingAction action) {
        if (action == null)
            return -1;
        return switch (action) {
            case START_DIGGING -> 0;
            case CANCELLED_DIGGING -> 1;
            case FINISHED_DIGGING -> 2;
            case DROP_ITEM_STACK -> 3;
            case DROP_ITEM -> 4;
            case RELEASE_USE_ITEM -> 5;
            case SWAP_ITEM_WITH_OFFHAND -> 6;
            case STAB -> 7;
            case CHANGE_DESTROY_DIRECTION -> 8;
        };
    }

    /**
     * Sprinting and elytra get sign-prefixed letter tokens, and the other actions get an 'a'
     * followed by a digit. A null action gives null.
     */
    static String actionToken(WrapperPlayClientEntityAction.Action action) {
        if (action == null)
            return null;
        return switch (action) {
            case START_SPRINTING -> "+S";
            case STOP_SPRINTING -> "-S";
            case START_FLYING_WITH_ELYTRA -> "+E";
            case START_SNEAKING -> "a2";
            case STOP_SNEAKING -> "a3";
            case LEAVE_BED -> "a4";
            case START_JUMPING_WITH_HORSE -> "a7";
            case STOP_JUMPING_WITH_HORSE -> "a8";
            case OPEN_HORSE_INVENTORY -> "a9";
        };
    }

    /**
     * Single-character click mode. Null and any type not listed map to 'p'.
     */
    static char clickMode(WrapperPlayClientClickWindow.WindowClickType type) {
        if (type == null)
            return 'p';
        return switch (type) {
            case QUICK_MOVE -> 'q';
            case SWAP -> 's';
            case CLONE -> 'c';
            case THROW -> 't';
            case QUICK_CRAFT -> 'd';
            case PICKUP_ALL -> 'a';
            default -> 'p';
        };
    }
}
