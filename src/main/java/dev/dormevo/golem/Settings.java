/*
 * Reads the plugin configuration once into an immutable record, supplying a default for every
 * missing key and clamping score values into range. Punishment options are grouped into a Rules
 * object.
 */
package dev.dormevo.golem;

import dev.dormevo.golem.verdict.Rules;

import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

public record Settings(String language, String key, Rules rules,
                       String banCommand, String kickCommand,
                       double alertScore, long alertCooldownMillis,
                       String clickCommand, boolean consoleVerdicts,
                       boolean training, boolean journal, boolean network,
                       String siteUrl, boolean traceFile) {
    // The weight of a network hit. Fixed, not configurable.
    static final double NET_WEIGHT = 5.0;

    static Settings read(FileConfiguration c) {
        // Trimmed and lowercased with Locale.ROOT, so "EN-us" becomes "en-us", which the record
        // then maps to "en"; anything not starting with "en" becomes "ru".
        String language = c.getString("language", "ru").trim().toLowerCase(Locale.ROOT);
        String serverName = c.getString("advanced.server-name", "").trim();
        Rules rules = new Rules(
                c.getInt("punishment.strictness", 3),
                clamp(c.getDouble("punishment.confident-score", 0.5), 0.5, 0.99),
                c.getDouble("punishment.half-life-hours", 24.0),
                NET_WEIGHT,
                Rules.Action.of(c.getString("punishment.action", "ban")),
                c.getBoolean("punishment.test-mode", false),
                serverName.isEmpty() ? "сервер" : serverName);

        return new Settings(
                language.startsWith("en") ? "en" : "ru",
                c.getString("license.key", "").trim(),
                rules,
                c.getString("punishment.ban-command", "ban {player} Читы (Golem AI)"),
                c.getString("punishment.kick-command", "kick {player} Читы (Golem AI)"),
                clamp(c.getDouble("alerts.min-score", 0.8), 0, 1),
                Math.max(0L, c.getLong("alerts.cooldown-seconds", 60)) * 1000L,
                c.getString("alerts.click-command", "/tp {player}"),
                c.getBoolean("alerts.console", true),
                c.getBoolean("data.golem-training", true),
                c.getBoolean("data.punishment-journal", true),
                c.getBoolean("data.network", true),
                c.getString("advanced.site-url", ""),
                c.getBoolean("advanced.trace-file", false));
    }

    private static double clamp(double v, double min, double max) {
        // NaN maps to min, because Math.min and Math.max would pass NaN through unchanged.
        return Double.isNaN(v) ? min : Math.max(min, Math.min(max, v));
    }
}
