package dev.dormevo.golem.capture;

/**
 * Reach math: how far along a view ray an entity's bounding box is entered.
 */
final class Reach {

    /** The answer when the line misses the box outright. */
    static final double MISS = Double.MAX_VALUE;

    /** Half the hitbox width and depth. */
    private static final double HALF_WIDTH = 0.3;
    /** The hitbox height above the entity's feet. */
    private static final double HEIGHT = 1.8;

    /** A 65536-entry sine lookup table covering one full turn. */
    private static final float[] SIN = new float[65536];

    static {
        // Each entry holds the sine of index/65536 of a full turn, so entry 16384 is a quarter
        // turn.
        for (int index = 0; index < SIN.length; index++) {
            SIN[index] = (float) Math.sin(index * Math.PI * 2.0D / 65536.0D);
        }
    }

    private Reach() {
    }

    private static float tableSin(float radians) {
        // 10430.378 is 65536 / (2 pi), turning radians into table steps; masking with 65535 wraps
        // negative and large angles into the table instead of indexing out of range.
        return SIN[(int) (radians * 10430.378F) & 65535];
    }

    private static float tableCos(float radians) {
        // Adding 16384 steps, a quarter turn, reads cosine from the sine table.
        return SIN[(int) (radians * 10430.378F + 16384.0F) & 65535];
    }

    /**
     * The unit direction an entity looks along, from its yaw and pitch.
     *
     * @param useTable true uses the sine lookup table; false uses exact trigonometry
     */
    static double[] look(float yawDegrees, float pitchDegrees, boolean useTable) {
        // 0.017453292 is pi / 180, degrees to radians, in float precision like the table path.
        float pitch = pitchDegrees * 0.017453292F;
        // Yaw is negated so that x comes out as sin(-yaw) * cos(pitch); a positive pitch looks
        // down, hence the negated y below.
        float yaw = -yawDegrees * 0.017453292F;
        if (useTable) {
            float cosYaw = tableCos(yaw);
            float sinYaw = tableSin(yaw);
            float cosPitch = tableCos(pitch);
            float sinPitch = tableSin(pitch);
            // The table path quantises each angle to 1/65536 of a turn, so its vector can differ
            // slightly from the exact one below.
            return new double[]{sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch};
        }
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        return new double[]{sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch};
    }

    /**
     * Distance from an eye to where a view ray enters an entity's box, or {@link #MISS}.
     *
     * @param reach  longest distance worth measuring: past it the answer is a miss
     * @param expand the slack added on every side of the box, metres
     */
    static double toBox(double eyeX, double eyeY, double eyeZ,
                        double[] look, double reach,
                        double feetX, double feetY, double feetZ, double expand) {
        // The box is centred on the feet in x and z and rises HEIGHT from them, grown by expand on
        // all six faces; with expand 0.1 it spans 0.8 wide and 2.0 tall.
        double minX = feetX - HALF_WIDTH - expand;
        double maxX = feetX + HALF_WIDTH + expand;
        double minY = feetY - expand;
        double maxY = feetY + HEIGHT + expand;
        double minZ = feetZ - HALF_WIDTH - expand;
        double maxZ = feetZ + HALF_WIDTH + expand;

        // An eye inside the box is at zero distance.
        if (eyeX > minX && eyeX < maxX
                && eyeY > minY && eyeY < maxY
                && eyeZ > minZ && eyeZ < maxZ) {
            return 0.0D;
        }

        // Slab test: near and far bound the part of the ray inside every slab seen so far,
        // starting from the eye (0) to reach.
        double near = 0.0D;
        double far = reach;
        double[] origin = {eyeX, eyeY, eyeZ};
        double[] low = {minX, minY, minZ};
        double[] high = {maxX, maxY, maxZ};
        for (int axis = 0; axis < 3; axis++) {
            double direction = look[axis];
            // A ray parallel to this axis never crosses its planes, so it hits only if the eye
            // already lies between them; dividing would give infinities.
            if (Math.abs(direction) < 1.0E-12D) {
                if (origin[axis] < low[axis] || origin[axis] > high[axis]) {
                    return MISS;
                }
                continue;
            }
            double t1 = (low[axis] - origin[axis]) / direction;
            double t2 = (high[axis] - origin[axis]) / direction;
            // Whichever of t1, t2 is smaller is the entry, regardless of the sign of direction.
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            // Empty overlap: the ray leaves one slab before entering another, or entry lies past
            // reach.
            if (far < near) {
                return MISS;
            }
        }
        // near is the entry distance along look, which is in metres only while look has unit
        // length.
        return near;
    }

    /**
     * The shortest reach to any of the target boxes, minimised over every given eye
     * height and over both the table and the exact trigonometry.
     */
    static double trace(double eyeX, double feetY, double eyeZ,
                        double[] eyeHeights, float yaw, float pitch, double reach,
                        double[][] checkpoints, double expand) {
        double shortest = MISS;
        // Both trigonometry paths are tried and the shorter reach kept, so the result never
        // exceeds what either path would give.
        for (boolean useTable : new boolean[]{true, false}) {
            // Wrap the yaw into a single turn before converting it.
            double[] look = look(yaw % 360.0F, pitch, useTable);
            for (double eyeHeight : eyeHeights) {
                for (double[] at : checkpoints) {
                    // Every combination of path, eye height and checkpoint is measured; with no
                    // heights or checkpoints the result stays MISS.
                    double candidate = toBox(eyeX, feetY + eyeHeight, eyeZ,
                            look, reach, at[0], at[1], at[2], expand);
                    if (candidate < shortest) {
                        shortest = candidate;
                    }
                }
            }
        }
        return shortest;
    }
}
