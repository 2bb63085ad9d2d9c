package dev.dormevo.golem.verdict;

/**
 * Turns heuristics reports into evidence points.
 *
 * For most reports the amount is VL multiplied by the net weight and an
 * evidence factor, capped so that this key never holds more than a share
 * of the limit.
 *
 * The exception is a sure report: the score reaches golem-alone AND enough
 * windows were seen. Such a report is worth {@link Rules#surePoints()} on
 * its own; a conviction still needs enough distinct incidents.
 */
public final class Evidence {

    private Evidence() {
    }

    /** What was collected in one report. */
    public record Added(String key, double points, boolean sure) { }

    /**
     * Compute and record the evidence of one report.
     *
     * @param windows windows evaluated in this report
     * @param score   combat-net score in [0,1]
     * @param vl      reported combat-net violation level
     */
    public static Added collect(Dossier dossier, Rules rules, double score, int windows, double vl,
                               double evidenceFactor, String details, long now) {
        // A NaN or non-positive VL, or a zero net weight, yields no evidence at all.
        if (!(vl > 0) || rules.netWeight() <= 0) {
            return null;
        }
        // The cap is read and the points are added under one dossier lock, so no other report
        // changes this key between reading, capping and adding.
        synchronized (dossier) {
            boolean sure = rules.sure(score, windows);
            String category;
            double points;
            if (sure) {
                // Sure reports at 0.8 or above and those below are kept under separate keys, so
                // their per-check totals stay apart.
                category = score >= Rules.COMBAT_SCORE ? Rules.SURE_KEY : Rules.SURE_LOW_KEY;
                points = rules.surePoints();
            } else {
                // Capped so that this key alone holds at most a share of the limit.
                category = Rules.NET_KEY;
                points = vl * rules.netWeight() * evidenceFactor;
                dossier.decay(now, rules.halfLifeHours());
                points = Math.min(points,
                    Math.max(0, rules.limit() * Rules.CAPPED_SHARE - dossier.pointsOf(category)));
            }
            // A key already at its cap gets zero points and nothing is recorded, not even an
            // incident minute.
            if (points <= 0) {
                return null;
            }
            dossier.add(new Dossier.Entry(now, rules.server(), category, details, points), rules.halfLifeHours());
            return new Added(category, points, sure);
        }
    }

    /** Decayed score of a player against the local rules. */
    public static double points(Dossier dossier, Rules rules, long now) {
        synchronized (dossier) {
            dossier.decay(now, rules.halfLifeHours());
            return dossier.points();
        }
    }

    /** Distinct incident minutes within the last week. */
    public static int incidents(Dossier dossier, long now) {
        return dossier.incidents(now, Rules.INCIDENT_WINDOW_MILLIS);
    }

    /** Progress towards the conviction threshold, as a display percentage (capped at 999). */
    public static int percent(Dossier dossier, Rules rules, long now) {
        // Example: 600 decayed points against a limit of 800 shows as 75.
        return (int) Math.min(999, Math.round(points(dossier, rules, now) * 100 / rules.limit()));
    }

    /**
     * Whether the decayed points reach the limit and enough distinct
     * incidents were recorded within the last week.
     */
    public static boolean due(Dossier dossier, Rules rules, long now) {
        return points(dossier, rules, now) >= rules.limit()
            && incidents(dossier, now) >= rules.incidents();
    }
}
