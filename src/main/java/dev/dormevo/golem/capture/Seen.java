package dev.dormevo.golem.capture;

/**
 * One remote entity as the client currently understands it: position, health, and a short memory
 * of where it has been.
 *
 * <p>The client view interpolates toward the newest reported point over {@link #LERP_STEPS} frames.
 * Alongside it, the position as the server accumulates it is tracked from the same fixed-point
 * deltas.
 */
final class Seen {

    /** Client frames over which an observed entity is smoothed toward its newest reported position. */
    static final int LERP_STEPS = 3;

    /**
     * How far (squared distance) a reported position may sit from the current view before it is
     * treated as an instant teleport instead of being smoothed toward -- 64 blocks.
     */
    static final double INSTANT_SQUARED = 64.0 * 64.0;

    /** Ticks after a resynchronization during which the entity counts as settling. */
    static final int SETTLE_TICKS = 10;

    /** Rolling memory depth, in positions. */
    static final int HISTORY = 6;

    final int id;
    final boolean player;
    final boolean crystal;

    /** Interpolated client view. */
    double x;
    double y;
    double z;
    double targetX;
    double targetY;
    double targetZ;
    int steps;

    /** The delta accumulators, anchored on exact replication values. */
    long baseX;
    long baseY;
    long baseZ;

    /** The position as the server accumulates it. */
    double serverX;
    double serverY;
    double serverZ;
    long serverBaseX;
    long serverBaseY;
    long serverBaseZ;

    /** Whether the view is in step with the server. */
    boolean synchronizedView = true;

    /** Tick at which {@link #synchronizedView} was last regained. */
    long resynchronizedAt = Long.MIN_VALUE / 2;

    boolean traced;

    /** Health as the tracker last reported it; zero and below is the entity's death. */
    float health = 20.0f;

    /** Recent positions, newest last, as {@code {x, y, z}} starting at oldest. */
    final double[][] history = new double[HISTORY][3];
    int historySize;

    /**
     * View, target and server copies all start on the same point, and both accumulators start on
     * its fixed-point value, so later deltas apply to matching bases.
     */
    Seen(int id, boolean player, boolean crystal, double x, double y, double z) {
        this.id = id;
        this.player = player;
        this.crystal = crystal;
        this.serverX = x;
        this.targetX = x;
        this.x = x;
        this.serverY = y;
        this.targetY = y;
        this.y = y;
        this.serverZ = z;
        this.targetZ = z;
        this.z = z;
        this.baseX = serverBaseX = fixed(x);
        this.baseY = serverBaseY = fixed(y);
        this.baseZ = serverBaseZ = fixed(z);
    }

    /** The fixed-point encoding the tracker works in: the entity's position times 4096, rounded. */
    static long fixed(double coordinate) {
        // Example: 1.5 becomes 6144; the reverse division by 4096 recovers it exactly only for
        // multiples of 1/4096.
        return Math.round(coordinate * 4096.0);
    }

    boolean alive() {
        return health > 0.0f;
    }

    /** A relative move as the server sees it: the raw delta added to the server accumulator. */
    void serverRelative(long dxFixed, long dyFixed, long dzFixed) {
        // Deltas add to the long accumulator, not to the double, so repeated moves carry no
        // rounding drift.
        this.serverBaseX += dxFixed;
        this.serverBaseY += dyFixed;
        this.serverBaseZ += dzFixed;
        this.serverX = this.serverBaseX / 4096.0;
        this.serverY = this.serverBaseY / 4096.0;
        this.serverZ = this.serverBaseZ / 4096.0;
    }

    /** An absolute move as the server sees it. */
    void serverAbsolute(double newX, double newY, double newZ) {
        this.serverX = newX;
        this.serverY = newY;
        this.serverZ = newZ;
        this.serverBaseX = fixed(newX);
        this.serverBaseY = fixed(newY);
        this.serverBaseZ = fixed(newZ);
    }

    /** A relative move: advance the accumulator, then smooth the view toward it. */
    void relative(long dxFixed, long dyFixed, long dzFixed) {
        this.baseX += dxFixed;
        this.baseY += dyFixed;
        this.baseZ += dzFixed;
        // Position is re-derived from the accumulator after every delta, so the target always
        // matches the sum of deltas since the last anchor.
        lerpTo(this.baseX / 4096.0, this.baseY / 4096.0, this.baseZ / 4096.0);
    }

    /** An absolute move: re-anchor the accumulator on the reported value. */
    void absolute(double newX, double newY, double newZ) {
        // The accumulator is re-anchored before the view is touched, so the next relative move
        // starts from this reported point on either branch.
        this.baseX = fixed(newX);
        this.baseY = fixed(newY);
        this.baseZ = fixed(newZ);
        double ddx = newX - this.x;
        double ddy = newY - this.y;
        double ddz = newZ - this.z;
        // Compared squared against 64 squared to avoid a square root; a jump of exactly 64 blocks
        // is still smoothed.
        if (ddx * ddx + ddy * ddy + ddz * ddz > INSTANT_SQUARED) {
            // a jump this far is a teleport, not something to glide across
            remember(); // the departure point is real; the crossing between is not
            // View and target coincide and steps is zero, so step() does nothing until the next
            // move.
            this.targetX = this.x = newX;
            this.targetY = this.y = newY;
            this.targetZ = this.z = newZ;
            this.steps = 0;
        } else {
            lerpTo(newX, newY, newZ);
        }
    }

    private void lerpTo(double newX, double newY, double newZ) {
        this.targetX = newX;
        this.targetY = newY;
        this.targetZ = newZ;
        // Each new target restarts the full LERP_STEPS count, even if a glide is still under way.
        this.steps = LERP_STEPS;
    }

    /** Advance one client frame: smooth the view and push the pre-step position into memory. */
    void step() {
        if (this.steps > 0) {
            remember();
            // Dividing by the steps remaining moves a third, then half, then all of the remaining
            // gap, so the view lands exactly on target after LERP_STEPS frames.
            this.x += (this.targetX - this.x) / this.steps;
            this.y += (this.targetY - this.y) / this.steps;
            this.z += (this.targetZ - this.z) / this.steps;
            this.steps--;
        }
    }

    /** Push the current interpolated view into the rolling memory, newest last. */
    private void remember() {
        // Once full, the oldest row is dropped by shifting rows down; the last slot gets a fresh
        // array because after the shift it would alias the row before it.
        if (this.historySize == HISTORY) {
            System.arraycopy(this.history, 1, this.history, 0, HISTORY - 1);
            this.historySize--;
            this.history[HISTORY - 1] = new double[3];
        }
        double[] slot = this.history[this.historySize++];
        slot[0] = this.x;
        slot[1] = this.y;
        slot[2] = this.z;
    }

    /** Mark the view synchronized, recording the tick when it was regained. */
    void markSynchronized(long clientTick) {
        // The tick is recorded only on a false-to-true change, so repeated calls while
        // synchronized do not restart settling.
        if (!this.synchronizedView) {
            this.resynchronizedAt = clientTick;
        }
        this.synchronizedView = true;
    }

    /** Whether the view was resynchronized fewer than {@link #SETTLE_TICKS} ticks ago. */
    boolean settling(long clientTick) {
        // The initial resynchronizedAt of Long.MIN_VALUE / 2 keeps this subtraction from
        // overflowing, so an entity never resynchronized is not settling.
        return this.synchronizedView && clientTick - this.resynchronizedAt < SETTLE_TICKS;
    }
}
