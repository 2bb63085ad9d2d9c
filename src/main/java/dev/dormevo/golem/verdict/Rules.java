package dev.dormevo.golem.verdict;

import java.util.Locale;

/**
 * The network-wide conviction rules - the "bans:" section of the judge
 * configuration.
 */
public record Rules(
    int level,
    double golemAlone,
    double halfLifeHours,
    double netWeight,
    Action action,
    boolean testMode,
    String server) {

    /** What a hard verdict will do to the player. */
    public enum Action {
        BAN, KICK, ALERT;

        public static Action of(String value) {
            if (value == null) {
                return BAN;
            }
            return switch (value.trim().toLowerCase(Locale.ROOT)) {
                // Unknown or misspelled values fall back to BAN, the strictest action.
                case "kick", "кик" -> KICK;
                case "alert", "notify", "оповещение", "уведомление", "none" -> ALERT;
                default -> BAN;
            };
        }
    }

    /** {limit, incidents} per level; higher level = faster ban. */
    static final int[][] LEVELS = {
        {800, 4}, {1500, 5}, {800, 4}, {400, 3}, {200, 2}
    };

    /** Windows needed before a report can count as sure. */
    public static final int MIN_WINDOWS = 32;
    /** Margin by which sure reports over the required incidents exceed the limit. */
    static final double SOLO_MARGIN = 1.15;
    /** Score from which a sure report is filed under SURE_KEY instead of SURE_LOW_KEY. */
    static final double COMBAT_SCORE = 0.8;
    /** Share of the limit that ordinary combat evidence may reach. */
    static final double CAPPED_SHARE = 0.5;
    /** Distinct-incident window for the conviction. */
    public static final long INCIDENT_WINDOW_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /** Category keys used in the dossier. */
    public static final String NET_KEY = "heuristics-combat-net";
    public static final String SURE_KEY = "heuristics-combat-net-solo";
    public static final String SURE_LOW_KEY = "heuristics-combat-net-solo-low";

    public Rules {
        // Levels outside 0 to 4 are clamped, so LEVELS is always indexed in range.
        level = Math.max(0, Math.min(4, level));
        // A value outside (0,1] turns sure reports off entirely.
        golemAlone = golemAlone > 0 && golemAlone <= 1 ? golemAlone : 0;
        // The half-life is at least one hour, so decay in Dossier is always active under these
        // rules.
        halfLifeHours = Math.max(1, halfLifeHours);
        netWeight = Math.max(0, netWeight);
    }

    /** Conviction threshold for this level; level 0 uses level 2's values. */
    public int limit() {
        // Level 0 shares level 2's thresholds but never punishes, per bans().
        return LEVELS[level == 0 ? 2 : level][0];
    }

    /** Distinct incident minutes per week needed for a conviction. */
    public int incidents() {
        return LEVELS[level == 0 ? 2 : level][1];
    }

    /** Does this level punish (level 0 and ALERT are record-only)? */
    public boolean bans() {
        return level > 0 && action != Action.ALERT;
    }

    /**
     * Points a sure report is worth: the limit plus margin, spread over
     * the required number of incidents.
     */
    double surePoints() {
        // Example: level 2 gives ceil(800 * 1.15 / 4) = 230, so four sure incidents total 920 and
        // pass the 800 limit.
        return Math.ceil(limit() * SOLO_MARGIN / incidents());
    }

    /** Is a neural report strong enough to count as sure on its own? */
    public boolean sure(double score, int windows) {
        // Needs at least 32 windows, so a short burst cannot count as sure however high its score.
        return golemAlone > 0 && score >= golemAlone && windows >= MIN_WINDOWS;
    }

    /**
     * Render the current rules as a judge.yml section with the bans
     * settings and the Golem punishment type.
     */
    public String judgeText() {
        // ALERT has no entry of its own here and is written as BAN.
        String type = action == Action.KICK ? "KICK" : "BAN";
        return "bans:\n"
            + "  level: " + level + "\n"
            + "  half-life-hours: " + halfLifeHours + "\n"
            + "  golem-alone: " + golemAlone + "\n"
            + "  combat-needed: 50\n"
            + "  weights:\n"
            + "    " + NET_KEY + ": " + netWeight + "\n"
            + "punishment-types:\n"
            + "  Golem: " + type + "\n";
    }
}
