package dev.dormevo.golem.capture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;

/**
 * State and token recording for one attached connection.
 *
 * <p>Two recording modes are used at once. A short token stream of the packets of each tick is collected
 * while the viewer is listening. On top of that, around a player attack the viewer switches to a
 * once-per-server-tick transcript: the own pose plus the offset of each player near the eye. A short
 * pre-roll of samples is kept while another player is near, so the transcript starts before the attack.
 *
 * <p><b>Sampling is per server tick, not per client packet.</b> The transcript advances on
 * {@link #tickEnd} only and keeps exactly one sample per tick; the packets of that tick are carried as
 * tokens inside the sample.
 */
public final class Viewer {
    /** Two seconds of server ticks: enough to reconstruct what leads to the event. */
    static final int PRE_ROLL_TICKS = 40;
    /** Ticks recorded after a player attack. */
    static final int AFTER_ATTACK_TICKS = 60;
    /** A living player inside this radius keeps the viewer listening and sampling. */
    private static final double NEAR_DISTANCE = 6.0;
    /** Players beyond this range are left out of the surrounding set. */
    private static final double AROUND_DISTANCE = 10.0;
    /** Farthest target written into a sample, measured from the eye. */
    private static final double TARGET_DISTANCE = 8.0;
    /** How many targets a sample stores. */
    private static final int TARGETS = 3;
    /** How many nearby players are kept in the surrounding set. */
    private static final int AROUND = 8;
    /** Server ticks between re-reads of the surrounding players. */
    private static final int REFRESH_TICKS = 10;
    /** Ticks between ping lines while recording live. */
    private static final int PING_EVERY = 100;
    /** How many of the nearest players are traced through pings. */
    private static final int TRACED = 4;
    /** Radius within which players may be traced. */
    private static final double TRACE_DISTANCE = 16.0;
    /** Wall-clock interval between re-picks of the traced players. */
    private static final long RETRACE_MILLIS = 1000L;
    /** One letter per input bit, lowest bit first. */
    private static final String KEY_LETTERS = "WASDJCRgtvwues";
    /** Hitbox margin for a reach measured against a synchronized target. */
    private static final double REACH_MARGIN = 0.04;
    /** Hitbox margin when the target position is only estimated. */
    private static final double ESTIMATED_MARGIN = 0.25;

    /** Entity status sent when a totem is used. */
    private static final int TOTEM_POP = 35;

    /** Where a finished transcript line goes and whether that should happen at all. */
    public interface Sink {
        boolean recording();

        void line(Viewer viewer, String line);
    }

    public final UUID uuid;
    public final String name;
    /** Session id stamped on every emitted line. */
    public final int sid;
    /** The entity id of the player itself. */
    volatile int entityId;
    final int protocol;
    final Object channel;
    private final Sink sink;

    /** Whether tick ends are reported; without them nothing is recorded. */
    final boolean tickEnds;

    /** Whether confirming a teleport also confirms the position it carries. See {@link #teleportConfirm}. */
    private final boolean confirmationMoves;

    /** Exempt viewers are never recorded. */
    public volatile boolean exempt;

    /** Riding a vehicle; sneaking does not lower the eyes then. */
    public volatile boolean inVehicle;

    /** Hotbar contents, indexed by slot. */
    public volatile Material[] hotbar = new Material[9];

    public volatile Material offhand = Material.AIR;

    /** The player's entity interaction range. */
    public volatile double interactionRange = 3.0;

    /** Last position and rotation the client reported. */
    double x;
    double y;
    double z;
    float yaw;
    float pitch;
    boolean onGround;
    int keys;

    /** True once a position has been reported or confirmed; no reach is traced before that. */
    private boolean positionKnown;

    /** Position and input at the previous tick end, which the attacks of this tick are traced from. */
    private double attackX;
    private double attackY;
    private double attackZ;
    private int attackKeys;

    /** The selected hotbar slot. */
    private int heldSlot;

    /** Whether an inventory is on screen, from what the server asks to open and what closes it. */
    private boolean windowOpen;

    /** Whether the player is using an item, from its own metadata. */
    private boolean handActive;

    /** The player's pose id from its own metadata. */
    private int pose;

    /** The player's scale attribute. */
    private double scale = 1.0;

    /** The player's attack speed attribute, NaN until known. */
    private double attackSpeed = Double.NaN;

    /** Server teleports not yet confirmed, oldest first: id and resolved position. */
    private final ArrayDeque<double[]> teleports = new ArrayDeque<>();

    /** The next position packet answers a confirmed teleport. */
    private boolean answerDue;

    /** The players and crystals the client has been told about. */
    private final Map<Integer, Seen> seen = new LinkedHashMap<>();

    /** Latency probes. */
    private final Pings pings = new Pings();
    private long retracedAt;

    /** Packet tokens since the last tick end. */
    private final StringBuilder events = new StringBuilder(128);

    /** Players attacked since the last tick end, traced at the next one. */
    private final List<int[]> attacks = new ArrayList<>(2);

    /** Nearby players from the last refresh. */
    private final Seen[] around = new Seen[AROUND];
    private int aroundCount;
    /** Scratch for {@link Sample#targets}, so sampling allocates nothing per tick. */
    private final double[] distances = new double[AROUND];
    private final int[] order = new int[AROUND];

    /**
     * The ring holds the pre-roll plus the sample of the current tick, so forty earlier ticks
     * survive when recording goes live.
     */
    private final Sample[] samples = new Sample[PRE_ROLL_TICKS + 1];
    private int first;
    private int size;

    /** Count of recorded server ticks. */
    long tick;
    /**
     * Half of Long.MIN_VALUE lets "current - refreshTick" be taken without overflow, so the very
     * first recorded tick always refreshes.
     */
    private long refreshTick = Long.MIN_VALUE / 2;
    private long lastTickEnd;
    /**
     * Half of Long.MIN_VALUE keeps "tick - lastPlayerAttack" from overflowing, and the viewer
     * starts neither live nor listening from an attack.
     */
    private long lastPlayerAttack = Long.MIN_VALUE / 2;
    private int sincePing;

    /** A living player is inside {@link #NEAR_DISTANCE}. */
    private boolean near;

    /** Whether packet tokens are collected. */
    private boolean listening;

    /** Whether lines are being emitted every tick. */
    private boolean recordingLive;

    /** Whether the next line may omit unchanged item and speed fields. */
    private boolean itemKnown;

    /** Values last written, to skip unchanged ones. */
    private Material writtenItem;
    private Material writtenOffhand;
    private double writtenSpeed;

    /** Pongs since the last token, and when the first of them arrived. */
    private int pongs;
    private long firstPong;

    /** Reused buffer for formatting a sample line. */
    private final StringBuilder line = new StringBuilder(256);

    public Viewer(UUID uuid, String name, int sid, int entityId, int protocol, Object channel, boolean tickEnds,
                  boolean confirmationMoves, Sink sink) {
        this.uuid = uuid;
        this.name = name;
        this.sid = sid;
        this.entityId = entityId;
        this.protocol = protocol;
        this.channel = channel;
        this.tickEnds = tickEnds;
        this.confirmationMoves = confirmationMoves;
        this.sink = sink;
        // The hotbar starts as air rather than null, so a sample always has an item.
        for (int i = 0; i < 9; i++) this.hotbar[i] = Material.AIR;
    }

    /** Whether this viewer is being recorded right now. */
    private boolean recorded() {
        // Nothing is recorded without tick ends, for exempt viewers, or while the sink is off.
        return tickEnds && !exempt && sink.recording();
    }

    public int latency() {
        return pings.latency();
    }

    /** The connection's channel. */
    public Object channel() {
        return channel;
    }

    public int entityId() {
        return entityId;
    }

    public void entityId(int entityId) {
        this.entityId = entityId;
    }

    public int protocol() {
        return protocol;
    }

    public boolean tickEnds() {
        return tickEnds;
    }

    public boolean listeningNow() {
        return listening;
    }

    // Packet observations

    public void attack(int id, boolean cancelled) {
        if (!recorded()) return;
        Seen target = seen.get(id);
        if (target != null && (target.player || (near && target.crystal))) {
            // The tick counter is only advanced at the next tick end, so the attack is credited to
            // the tick that end closes. Attacking a crystal counts only while a player is near.
            lastPlayerAttack = tick + 1;
            listening = true;
        }
        if (target != null && target.player) {
            attacks.add(new int[]{id});
        }
        StringBuilder b = begin('A');
        b.append(id);
        end(cancelled);
    }

    public void interact(int id, boolean cancelled) {
        if (listening()) {
            begin('I').append(id);
            end(cancelled);
        }
    }

    public void swing(char hand, boolean cancelled) {
        if (listening()) {
            begin(hand);
            end(cancelled);
        }
    }

    public void movement(boolean position, boolean look, double ox, double oy, double oz, float oyaw, float opitch, boolean onGround, boolean cancelled) {
        // Read before the flag is cleared below.
        boolean response = answerDue && position;
        if (position) {
            answerDue = false;
            x = ox;
            y = oy;
            z = oz;
            positionKnown = true;
        }
        if (look) {
            yaw = oyaw;
            pitch = opitch;
        }
        this.onGround = onGround;
        if (!listening()) return;
        if (response) {
            begin('X');
            end(cancelled);
            return;
        }
        // Tokens are 'B' for position and look, 'L' for look only, 'P' for position only, and 'F'
        // when the packet carries only the ground flag.
        StringBuilder b = begin(look ? position ? 'B' : 'L' : position ? 'P' : 'F');
        if (look) b.append(':').append(yaw).append(':').append(pitch);
        end(cancelled);
    }

    public void use(boolean offhand, boolean block, float yaw, float pitch, boolean cancelled) {
        if (!listening()) return;
        if (block) {
            begin(offhand ? 'k' : 'K');
            end(cancelled);
        } else {
            begin(offhand ? 'u' : 'U').append(':').append(yaw).append(':').append(pitch);
            end(cancelled);
        }
    }

    public void dig(int status, boolean cancelled) {
        if (listening()) {
            begin('D').append(status);
            end(cancelled);
        }
    }

    public void slot(int slot, boolean cancelled) {
        // A cancelled or out-of-range slot change is still written as a token but never moves the
        // held slot, so the sample reads a valid hotbar index.
        if (!cancelled && slot >= 0 && slot < 9) heldSlot = slot;
        if (listening()) {
            begin('H').append(slot);
            end(cancelled);
        }
    }

    public void action(String kind, boolean cancelled) {
        if (listening()) {
            // The first character of kind is the marker and the rest follows it, so kind must not
            // be empty.
            begin(kind.charAt(0)).append(kind, 1, kind.length());
            end(cancelled);
        }
    }

    public void click(int window, int slot, int button, char mode, boolean cancelled) {
        if (listening()) {
            begin('C').append(window).append(':').append(slot).append(':').append(button).append(':').append(mode);
            end(cancelled);
        }
    }

    public void closeWindow(boolean cancelled) {
        windowOpen = false;
        if (listening()) {
            begin('Q');
            end(cancelled);
        }
    }

    public void input(int keys, boolean cancelled) {
        this.keys = keys;
        if (listening()) {
            StringBuilder b = begin('Y');
            if (keys == 0) b.append('-');
            else appendFlags(b, keys);
            end(cancelled);
        }
    }

    public void pong(int id) {
        // Only a count and the time of the first one are written.
        if (Pings.ours(id)) pings.answered(id);
        // Only the first pong since the last token sets firstPong. Later ones just raise the count
        // that flushPongs writes.
        if (listening() && pongs++ == 0) firstPong = sinceTickEnd();
    }

    public void teleportConfirm(int teleportId, double ox, double oy, double oz, float oyaw, float opitch) {
        // An unknown id is ignored; a known one drops every older pending teleport along with it.
        boolean known = false;
        // The queue is scanned first so that an unknown id leaves every pending teleport in place
        // instead of draining it.
        for (double[] pending : teleports) known |= (int) pending[0] == teleportId;
        if (!known) return;
        // Everything older than the confirmed id is dropped along with it. The scan above
        // guarantees the id is present, so this stops before the queue empties.
        while (!teleports.isEmpty() && (int) teleports.pollFirst()[0] != teleportId) {
            // Drain up to and including the confirmed teleport.
        }
        // With confirmationMoves the confirmation itself carries the new position. Otherwise the
        // next position packet is the answer and is written as an 'X' token.
        if (confirmationMoves) {
            x = ox;
            y = oy;
            z = oz;
            yaw = oyaw;
            pitch = opitch;
            positionKnown = true;
        } else {
            answerDue = true;
        }
    }

    /** Closes a server tick: traces its attacks, advances the world model and samples the player. */
    public void tickEnd() {
        // While not recorded, the collected state is thrown away, so stale tokens, attacks and
        // pre-roll samples never leak into a later recording, and a live run starts again with its
        // header line and full item fields.
        if (!recorded()) {
            events.setLength(0);
            pongs = 0;
            attacks.clear();
            recordingLive = false;
            clearSamples();
            return;
        }
        long now = System.currentTimeMillis();
        // Attacks are traced before the tick advances and before attackX/Y/Z is overwritten below.
        // That way they use the position of the previous tick end, and the line carries tick + 1.
        traceAttacks();
        // Entities are stepped before refresh and sampling, so both see the positions of this
        // tick.
        for (Seen entity : seen.values()) entity.step();
        long current = ++tick;
        if (current - refreshTick >= REFRESH_TICKS) {
            refreshTick = current;
            refresh();
        }
        if (now - retracedAt >= RETRACE_MILLIS) {
            retracedAt = now;
            retrace();
        }
        // "Live" uses <= and the listening rule at the end uses <. Tokens therefore stop one tick
        // before the last live line, which then carries no events.
        boolean live = current - lastPlayerAttack <= AFTER_ATTACK_TICKS;
        // Pongs still pending go into the events before the sample copies them. Otherwise they
        // would land in the next tick.
        flushPongs();
        if (!live && !near) {
            recordingLive = false;
            clearSamples();
        } else {
            Sample sample = nextSample();
            sample.fill(this, current, now);
            if (live) {
                if (!recordingLive) {
                    recordingLive = true;
                    emit("P " + sid + " " + current + " " + latency());
                    sincePing = 0;
                    itemKnown = false;
                    // The pre-roll, without the current sample which is written below.
                    for (int i = 0; i < size - 1; i++) emit(format(samples[(first + i) % samples.length]));
                }
                // Live lines are emitted immediately, so nothing is buffered while live. The
                // emptied ring hands the same slot out again next tick, after this sample is
                // written.
                clearSamples();
                emit(format(sample));
                if (++sincePing >= PING_EVERY) {
                    sincePing = 0;
                    emit("P " + sid + " " + current + " " + latency());
                }
            } else {
                recordingLive = false;
            }
        }
        // The token buffer is cleared only after fill has copied it into the sample.
        events.setLength(0);
        lastTickEnd = now;
        // This snapshot is the origin for attacks traced at the next tick end.
        attackX = x;
        attackY = y;
        attackZ = z;
        attackKeys = keys;
        // This recomputes listening after the attack window may have closed. Between refreshes,
        // "near" keeps its last value.
        listening = near || current - lastPlayerAttack < AFTER_ATTACK_TICKS;
    }

    public void spawn(int id, boolean player, boolean crystal, double spawnX, double spawnY, double spawnZ) {
        // Only players and crystals are modelled. Other spawns are ignored, and a spawn with an
        // existing id replaces the entry.
        if (!player && !crystal) return;
        seen.put(id, new Seen(id, player, crystal, spawnX, spawnY, spawnZ));
    }

    public void destroy(int[] ids) {
        for (int id : ids) seen.remove(id);
    }

    public void relativeMove(int id, long dx, long dy, long dz) {
        Seen entity = seen.get(id);
        if (entity == null || !entity.player) return;
        entity.serverRelative(dx, dy, dz);
        // A traced target's client-side position moves only once the ping sent after the move is
        // answered. The server position above moves at once.
        if (entity.traced && tickEnds) {
            // Applied once the client has answered the ping sent after this move.
            pings.send(channel, () -> entity.relative(dx, dy, dz), true);
        } else {
            entity.relative(dx, dy, dz);
            // An untraced target is applied at once but marked unsynchronized, so attacks on it
            // are traced as estimates.
            entity.synchronizedView = false;
        }
    }

    public void absoluteMove(int id, double ox, double oy, double oz, int relative) {
        Seen entity = seen.get(id);
        if (entity == null || !entity.player) return;
        // Relative bits 1, 2 and 4 make x, y and z offsets from the previous server position. For
        // example, flags 2 with oy 0.5 from y 64 give 64.5.
        double sx = (relative & 1) != 0 ? entity.serverX + ox : ox;
        double sy = (relative & 2) != 0 ? entity.serverY + oy : oy;
        double sz = (relative & 4) != 0 ? entity.serverZ + oz : oz;
        entity.serverAbsolute(sx, sy, sz);
        Runnable apply = () -> {
            double cx = (relative & 1) != 0 ? entity.x + ox : ox;
            double cy = (relative & 2) != 0 ? entity.y + oy : oy;
            double cz = (relative & 4) != 0 ? entity.z + oz : oz;
            entity.absolute(cx, cy, cz);
        };
        if (entity.traced && tickEnds) {
            pings.send(channel, () -> {
                apply.run();
                // The view counts as synchronized only from the tick the client has answered the
                // ping.
                entity.markSynchronized(tick);
            }, true);
        } else {
            apply.run();
            entity.synchronizedView = false;
        }
    }

    public void health(int id, float health) {
        Seen entity = seen.get(id);
        if (entity != null) entity.health = health;
    }

    public void ownState(Boolean usingItem, Integer pose) {
        if (usingItem != null) handActive = usingItem;
        if (pose != null) this.pose = pose;
    }

    public void ownAttributes(Double speed, Double scale) {
        if (speed != null) attackSpeed = speed;
        // A zero or negative scale is ignored, since it would collapse the eye height.
        if (scale != null && scale > 0.0) this.scale = scale;
    }

    public void velocity(int id, double vx, double vy, double vz, boolean cancelled) {
        if (id == entityId && listening()) {
            appendMotion(begin('V'), vx, vy, vz);
            endSent(cancelled);
        }
    }

    public void explosion(double[] knockback, boolean cancelled) {
        if (!listening()) return;
        StringBuilder b = begin('E');
        if (knockback != null) appendMotion(b, knockback[0], knockback[1], knockback[2]);
        endSent(cancelled);
    }

    public void damage(int victim, boolean cancelled) {
        if (listening() && (victim == entityId || around(victim))) {
            begin('h').append(victim);
            endSent(cancelled);
        }
    }

    public void status(int entity, int status, boolean cancelled) {
        if (status == TOTEM_POP && listening() && (entity == entityId || around(entity))) {
            begin('$').append(entity);
            endSent(cancelled);
        }
    }

    /** Relative flags resolve against the last known position; a cancelled teleport is not awaited. */
    public void serverTeleport(int teleportId, double ox, double oy, double oz, int relative, boolean cancelled) {
        if (!cancelled) {
            double tx = (relative & 1) != 0 ? x + ox : ox;
            double ty = (relative & 2) != 0 ? y + oy : oy;
            double tz = (relative & 4) != 0 ? z + oz : oz;
            teleports.addLast(new double[]{teleportId, tx, ty, tz});
            while (teleports.size() > 16) teleports.pollFirst();
        }
        if (listening()) {
            begin('T');
            endSent(cancelled);
        }
    }

    /** The server set the player's rotation. */
    public void serverRotation(boolean cancelled) {
        if (listening()) {
            begin('r');
            endSent(cancelled);
        }
    }

    public void windowOpened() {
        windowOpen = true;
    }

    public void windowClosedByServer() {
        windowOpen = false;
    }

    /** The server moved the player's hand. */
    public void serverSlot(int slot) {
        if (slot >= 0 && slot < 9) heldSlot = slot;
    }

    public void respawn(boolean death) {
        // Entity ids from before the respawn are no longer valid, so the whole model is dropped.
        seen.clear();
        // A position that is gone will never be acknowledged.
        teleports.clear();
        answerDue = false;
        windowOpen = false;
        handActive = false;
        if (death) {
            keys = 0;
        }
    }

    public void tickPing(boolean always) {
        if (always || listening) pings.send(channel, null, false);
    }

    // Recording

    /** Traces each attack of the last tick from the eye to the target, as the client may have seen it. */
    private void traceAttacks() {
        if (attacks.isEmpty()) return;
        for (int[] attack : attacks) {
            Seen target = seen.get(attack[0]);
            // Attacks on dead or despawned targets, or before any position is known, are dropped
            // without a line.
            if (target == null || !target.alive() || !positionKnown) continue;
            double limit = interactionRange;
            // The ray is at least 6 blocks long, so reaches beyond the interaction range are still
            // measured.
            double length = Math.max(6.0, limit);
            double[] eyes = eyeHeights();
            // Without a synchronized view the client may show any recent position, so all of them are tried.
            boolean estimated = !target.synchronizedView || target.settling(tick + 1);
            double reach;
            if (estimated) {
                // Candidates are the current position, the interpolation target, then the history
                // from newest to oldest.
                double[][] positions = new double[target.historySize + 2][];
                positions[0] = new double[]{target.x, target.y, target.z};
                positions[1] = new double[]{target.targetX, target.targetY, target.targetZ};
                for (int i = 0; i < target.historySize; i++) {
                    positions[i + 2] = target.history[target.historySize - 1 - i];
                }
                // The attack may come from either the previous tick-end origin or the current one,
                // so the shorter reach of the two is kept.
                reach = Math.min(Reach.trace(attackX, attackY, attackZ, eyes, yaw, pitch, length, positions, ESTIMATED_MARGIN),
                        Reach.trace(x, y, z, eyes, yaw, pitch, length, positions, ESTIMATED_MARGIN));
            } else {
                reach = Reach.trace(attackX, attackY, attackZ, eyes, yaw, pitch, length,
                        new double[][]{{target.x, target.y, target.z}}, REACH_MARGIN);
            }
            // Reach.trace returns Reach.MISS when no candidate is hit, and the line then carries
            // "m".
            boolean missed = reach == Reach.MISS;
            StringBuilder result = new StringBuilder(40).append("H ").append(sid).append(' ').append(tick + 1)
                    .append(' ').append(target.id).append(' ');
            if (missed) result.append('m');
            else if (estimated) result.append('e');
            else fixed(result, reach, 3);
            fixed(result.append(' '), limit, 2);
            // Outside live recording, lines for attacks more than 80 ticks after the last player
            // attack are skipped.
            if (!recordingLive && tick - lastPlayerAttack > 80) continue;
            emit(result.toString());
        }
        attacks.clear();
    }

    private double[] eyeHeights() {
        double attackEye = eyeHeight(attackKeys);
        double nowEye = eyeHeight(keys);
        // One height when the input did not change, two when the player crouched or stood up
        // between the origins.
        return attackEye == nowEye ? new double[]{attackEye} : new double[]{attackEye, nowEye};
    }

    private double eyeHeight(int keys) {
        // Pose ids 1, 3 and 4 use a 0.4 eye height. Otherwise bit 0x20 lowers the eye to 1.27
        // unless in a vehicle. At scale 2 a standing eye is 3.24.
        if (pose == 1 || pose == 3 || pose == 4) return 0.4 * scale;
        return ((keys & 0x20) != 0 && !inVehicle ? 1.27 : 1.62) * scale;
    }

    /** Current eye height; attack traces use the input of the previous tick end as well. */
    double eyeHeightNow() { return eyeHeight(keys); }

    private boolean listening() {
        return listening && recorded();
    }

    /** Starts a token: tokens are space separated. */
    private StringBuilder begin(char marker) {
        flushPongs();
        return separate(events).append(marker);
    }

    private static StringBuilder separate(StringBuilder b) {
        if (b.length() > 0) b.append(' ');
        return b;
    }

    /**
     * Emits the pong token ahead of whatever follows, so the timeline is causal: pongs that arrived before
     * this packet are written first.
     */
    private void flushPongs() {
        if (pongs > 0) {
            separate(events).append('p').append(pongs).append('@').append(firstPong);
            pongs = 0;
        }
    }

    private long sinceTickEnd() {
        // -1 marks tokens before the first recorded tick end.
        return lastTickEnd == 0 ? -1 : System.currentTimeMillis() - lastTickEnd;
    }

    private void end(boolean cancelled) {
        // '!' marks a cancelled client packet and '>' in endSent a cancelled server packet, so the
        // two directions stay distinct.
        if (cancelled) events.append('!');
        events.append('@').append(sinceTickEnd());
    }

    private void endSent(boolean cancelled) {
        if (cancelled) events.append('>');
        events.append('@').append(sinceTickEnd());
    }

    private boolean around(int id) {
        for (int i = 0; i < aroundCount; i++) {
            if (around[i] != null && around[i].id == id) return true;
        }
        return false;
    }

    private static void appendMotion(StringBuilder b, double vx, double vy, double vz) {
        b.append(':');
        fixed(b, vx, 3).append(':');
        fixed(b, vy, 3).append(':');
        fixed(b, vz, 3);
    }

    private void emit(String line) {
        sink.line(this, line);
    }

    // World model

    /** Re-reads which living players are near the player. */
    private void refresh() {
        // One pass keeps the players inside the surrounding window.
        int count = 0;
        // True when any player is inside NEAR_DISTANCE.
        boolean near = false;
        for (Seen entity : seen.values()) {
            if (!entity.player || !entity.alive()) continue;
            double dx = entity.x - x;
            double dy = entity.y - y;
            double dz = entity.z - z;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > AROUND_DISTANCE) continue;
            near |= d <= NEAR_DISTANCE;
            // At most AROUND players are kept, in map order. "near" still sees every player in
            // range.
            if (count < AROUND) around[count++] = entity;
        }
        // Stale slots are nulled so around() and targets never see players from an earlier
        // refresh.
        for (int i = count; i < AROUND; i++) around[i] = null;
        aroundCount = count;
        this.near = near;
        // This mirrors the rule at the end of tickEnd. Because refresh runs after the tick
        // increments, it yields the same result.
        listening = near || tick - lastPlayerAttack < AFTER_ATTACK_TICKS;
    }

    /** Re-picks the traced players, the nearest ones by server position, on a wall-clock cadence. */
    private void retrace() {
        List<Seen> ranked = new ArrayList<>();
        for (Seen entity : seen.values()) {
            if (!entity.player) continue;
            double dx = entity.serverX - x;
            double dy = entity.serverY - y;
            double dz = entity.serverZ - z;
            // The check compares squared distances, so no square root is needed. Players out of
            // range lose tracing here.
            if (dx * dx + dy * dy + dz * dz <= TRACE_DISTANCE * TRACE_DISTANCE) {
                ranked.add(entity);
                continue;
            }
            entity.traced = false;
        }
        ranked.sort((a, b) -> Double.compare(distanceSquared(a), distanceSquared(b)));
        for (int i = 0; i < ranked.size(); i++) {
            Seen entity = ranked.get(i);
            boolean traced = i < TRACED;
            // Newly traced players are synchronized only after a ping round trip. Without tick
            // ends no ping is tied to them.
            if (traced && !entity.traced && tickEnds) {
                entity.traced = true;
                pings.send(channel, () -> entity.markSynchronized(tick), false);
            } else if (!traced) {
                entity.traced = false;
            }
        }
    }

    private double distanceSquared(Seen s) {
        double dx = s.serverX - x;
        double dy = s.serverY - y;
        double dz = s.serverZ - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // Sampling and transcript emission

    private static void appendFlags(StringBuilder b, int keys) {
        for (int i = 0; i < KEY_LETTERS.length(); i++) {
            if ((keys & 1 << i) != 0) b.append(KEY_LETTERS.charAt(i));
        }
    }

    /**
     * Writes a value to a fixed number of decimals with integer math, avoiding float formatting on every
     * line. Rounds half away from zero.
     */
    static StringBuilder fixed(StringBuilder b, double v, int decimals) {
        // Non-finite values are written as "nan", since rounding them would give a meaningless
        // long.
        if (Double.isNaN(v) || Double.isInfinite(v)) return b.append("nan");
        long scale = 1;
        for (int i = 0; i < decimals; i++) scale *= 10;
        // Rounding works on the magnitude. For example, 0.007 at 3 decimals gives units 7 and
        // prints "0.007", and -0.0004 gives units 0 and prints "0.000" without a sign.
        long units = Math.round(Math.abs(v) * scale);
        if (v < 0 && units != 0) b.append('-');
        b.append(units / scale);
        if (decimals > 0) {
            b.append('.');
            // Zero-padded: a fraction of 7 printed as ".7" would be a different value.
            String fraction = Long.toString(units % scale);
            for (int i = fraction.length(); i < decimals; i++) b.append('0');
            b.append(fraction);
        }
        return b;
    }

    private static String itemName(Material m) {
        return m == null ? "air" : m.name().toLowerCase(Locale.ROOT);
    }

    /** One transcript line for a recorded server tick. */
    String format(Sample s) {
        StringBuilder b = line;
        b.setLength(0);
        b.append("T ").append(sid).append(' ').append(s.tick).append(' ').append(s.dt).append(' ')
                .append(s.yaw).append(' ').append(s.pitch).append(' ');
        fixed(b, s.x, 3).append(' ');
        fixed(b, s.y, 3).append(' ');
        fixed(b, s.z, 3).append(' ');
        if (s.flags == 0) b.append('-');
        else appendFlags(b, s.flags);

        boolean unknown = !itemKnown;
        // Materials are enum constants, so identity comparison is exact.
        if (unknown || s.item != writtenItem) {
            writtenItem = s.item;
            b.append(" i=").append(itemName(s.item));
        }
        if (unknown || s.offhand != writtenOffhand) {
            writtenOffhand = s.offhand;
            b.append(" o=").append(itemName(s.offhand));
        }
        // The bits are compared so that NaN equals NaN and an unknown speed is not repeated on
        // every line.
        if (unknown || Double.doubleToLongBits(s.attackSpeed) != Double.doubleToLongBits(writtenSpeed)) {
            writtenSpeed = s.attackSpeed;
            b.append(" a=");
            if (Double.isNaN(s.attackSpeed)) b.append('-');
            else fixed(b, s.attackSpeed, 3);
        }
        // After the first line of a live run, unchanged item, offhand and speed fields are left
        // out until itemKnown is reset.
        itemKnown = true;
        if (s.events != null) b.append(' ').append(s.events);
        b.append(" |");
        // The players close enough to aim at: id, position relative to the eye, and whether the view of
        // them is synchronized.
        for (int i = 0; i < s.targets; i++) {
            b.append(' ').append(s.targetIds[i]).append(':');
            fixed(b, s.targetX[i], 3).append(':');
            fixed(b, s.targetY[i], 3).append(':');
            fixed(b, s.targetZ[i], 3);
            // Marked rather than omitted, so the offset can be weighed as an estimate.
            if (!s.targetSynchronized[i]) b.append('~');
        }
        return b.toString();
    }

    private Sample nextSample() {
        // When full, the oldest sample is overwritten, so the ring keeps the latest PRE_ROLL_TICKS
        // + 1 ticks.
        if (size == samples.length) {
            first = (first + 1) % samples.length;
            size--;
        }
        int slot = (first + size) % samples.length;
        Sample s = samples[slot];
        if (s == null) s = samples[slot] = new Sample();
        size++;
        return s;
    }

    private void clearSamples() {
        first = 0;
        size = 0;
    }

    /** One server tick of the player's own state. Samples are reused. */
    static final class Sample {
        long tick;
        /** Milliseconds since the previous server tick, or -1 when this is the first sample. */
        long dt;
        float yaw;
        float pitch;
        double x;
        double y;
        double z;
        /** Client input bits plus state bits. */
        int flags;
        Material item;
        Material offhand;
        /** NaN when unknown. */
        double attackSpeed;
        /** Packet tokens since the previous sample, null on a tick with none. */
        String events;
        int targets;
        final int[] targetIds = new int[TARGETS];
        final double[] targetX = new double[TARGETS];
        final double[] targetY = new double[TARGETS];
        final double[] targetZ = new double[TARGETS];
        /** Whether each target's view is synchronized, which decides how reliable its offset is. */
        final boolean[] targetSynchronized = new boolean[TARGETS];

        void fill(Viewer viewer, long tick, long tickEnd) {
            this.tick = tick;
            // dt is -1 on the first tick end, since lastTickEnd is still 0.
            dt = viewer.lastTickEnd == 0 ? -1 : tickEnd - viewer.lastTickEnd;
            yaw = viewer.yaw;
            pitch = viewer.pitch;
            x = viewer.x;
            y = viewer.y;
            z = viewer.z;
            // The low seven input bits are kept. Bits from 0x80 up carry state and print with the
            // later letters of KEY_LETTERS.
            int flags = viewer.keys & 0x7F;
            if (viewer.onGround) flags |= 0x80;
            if (!viewer.teleports.isEmpty()) flags |= 0x100;
            if (viewer.inVehicle) flags |= 0x200;
            if (viewer.windowOpen) flags |= 0x400;
            if (viewer.handActive) flags |= 0x800;
            if (viewer.pose == 1) flags |= 0x1000;
            if (viewer.pose == 3) flags |= 0x2000;
            this.flags = flags;
            // The slot is clamped so the hotbar index can never be out of bounds.
            item = viewer.hotbar[Math.max(0, Math.min(8, viewer.heldSlot))];
            offhand = viewer.offhand;
            attackSpeed = viewer.attackSpeed;
            events = viewer.events.length() == 0 ? null : viewer.events.toString();
            targets(viewer);
        }

        /**
         * The players nearest the eye, for the aim rules. Distances are kept on the viewer and not
         * allocated here: the scratch is sorted indices so the arrays are reused too.
         */
        private void targets(Viewer viewer) {
            double ex = viewer.x;
            double ey = viewer.y + viewer.eyeHeightNow();
            double ez = viewer.z;
            int n = 0;
            for (int i = 0; i < viewer.aroundCount; i++) {
                Seen s = viewer.around[i];
                // Players destroyed since the last refresh can still be in the around array, so
                // they are skipped here.
                if (s == null || !viewer.seen.containsKey(s.id)) continue;
                double dx = s.x - ex;
                double dy = s.y - ey;
                double dz = s.z - ez;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (d > TARGET_DISTANCE) continue;
                // Distances are indexed by position in the around array, so the order array can
                // point back into it.
                viewer.distances[i] = d;
                // Insertion sort on the side array: at most AROUND entries, and no comparator to allocate.
                int j = n++;
                while (j > 0 && viewer.distances[viewer.order[j - 1]] > d) {
                    viewer.order[j] = viewer.order[j - 1];
                    j--;
                }
                viewer.order[j] = i;
            }
            // Only the nearest TARGETS survive. For example, five players within 8 blocks yield
            // three targets.
            targets = Math.min(n, TARGETS);
            for (int k = 0; k < targets; k++) {
                Seen s = viewer.around[viewer.order[k]];
                targetIds[k] = s.id;
                targetX[k] = s.x - ex;
                targetY[k] = s.y - ey;
                targetZ[k] = s.z - ez;
                targetSynchronized[k] = s.synchronizedView;
            }
        }
    }
}
