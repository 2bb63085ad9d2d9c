/*
 * Handles the /golem command: onCommand lowercases the first argument and maps it to a permission
 * and a minimum argument count. It answers with usage or no-permission before calling the handler
 * for that subcommand. info and pardon look up an online player's session first. If the player is
 * offline, they fall back to a cached offline player, whose stored dossier is read or pardoned on
 * Bukkit's async scheduler. Every reply is a prefixed text from the plugin's current Messages,
 * filled from name/value pairs.
 */
package dev.dormevo.golem;

import dev.dormevo.golem.verdict.Dossier;
import dev.dormevo.golem.verdict.Evidence;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /golem: alerts, info, pardon, mark, status, reload. */
final class GolemCommand implements CommandExecutor {
    /** Записей досье в /golem info. */
    private static final int SHOWN_ENTRIES = 5;
    /**
     * Day.month and 24-hour time without a year, e.g. 07.03 14:05; dossier() applies it in the
     * server's default time zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm");

    private final GolemPlugin plugin;

    GolemCommand(GolemPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        var golem = plugin.golem;
        // No arguments gives "", which matches no case below, so a bare /golem ends in the usage
        // reply.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        String permission = switch (sub) {
            case "alerts", "info" -> Golem.ALERTS;
            case "pardon", "mark", "status", "reload" -> Golem.ADMIN;
            default -> null;
        };
        // The count includes the subcommand itself: mark needs a player and a verdict (3), info
        // and pardon a player (2), the rest nothing more; extra arguments are ignored. E.g. "info"
        // alone has length 1 < 2, so it gets usage.
        int needed = sub.equals("mark") ? 3 : sub.equals("info") || sub.equals("pardon") ? 2 : 1;
        // Usage is checked before permission, so a malformed or unknown subcommand gets usage even
        // from a sender who lacks the permission.
        if (permission == null || args.length < needed) {
            reply(sender, "usage");
        } else if (!sender.hasPermission(permission)) {
            reply(sender, "no-permission");
        } else {
            switch (sub) {
                case "alerts" -> alerts(sender, golem);
                case "info" -> info(sender, golem, args[1]);
                case "pardon" -> pardon(sender, golem, args[1]);
                case "mark" -> mark(sender, golem, args[1], args[2]);
                case "status" -> status(sender, golem);
                // Only "reload" reaches this branch, because unknown subcommands were already
                // turned away by the null permission.
                default -> {
                    plugin.reload();
                    reply(sender, "reload-done");
                }
            }
        }
        // Always true, so Bukkit never adds its own usage message; every error reply is sent
        // above.
        return true;
    }

    /**
     * values are alternating placeholder names and values, passed through to Messages.
     */
    private void reply(CommandSender sender, String key, Object... values) {
        sender.sendMessage(plugin.golem.messages.prefixed(key, values));
    }

    private void alerts(CommandSender sender, Golem golem) {
        if (!(sender instanceof Player player)) {
            reply(sender, "players-only");
            return;
        }
        UUID id = player.getUniqueId();
        // Set.add returns true only when the id was absent, so one call both tests and turns
        // alerts off.
        boolean off = golem.alertsOff.add(id);
        if (!off) golem.alertsOff.remove(id); // уже были выключены — включаем обратно
        reply(sender, off ? "alerts-off" : "alerts-on");
    }

    /** Сессия игрока онлайн по имени, или null. */
    private static Session session(Golem golem, String name) {
        var online = Bukkit.getPlayerExact(name);
        // No online player with that name gives null, and the callers then take their offline path
        // or refuse.
        return online == null ? null : golem.session(online.getUniqueId());
    }

    private void info(CommandSender sender, Golem golem, String name) {
        var session = session(golem, name);
        if (session != null) {
            reply(sender, "info-head", "player", session.name);
            dossier(sender, golem, session.dossier);
            // A null model is shown as "?"; the other values are filled into the text as plain
            // strings.
            reply(sender, "info-judge", "windows", session.windows, "last", Golem.format(session.lastScore),
                "best", Golem.format(session.bestScore), "model", session.model == null ? "?" : session.model);
            return;
        }
        // A player who is neither online nor known to the server's player cache is refused without
        // looking for a stored file.
        var player = Bukkit.getOfflinePlayerIfCached(name);
        if (player == null) {
            reply(sender, "unknown-player", "player", name);
            return;
        }
        // Файл досье читается вне потока команды.
        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            // A null result means nothing was saved for that player, which is answered with
            // info-none instead of an empty dossier.
            var stored = golem.storedDossier(player.getUniqueId());
            if (stored == null) {
                reply(sender, "info-none", "player", name);
                return;
            }
            reply(sender, "info-head", "player", name);
            dossier(sender, golem, stored);
        });
    }

    /** Улики, эпизоды и последние записи досье. */
    private void dossier(CommandSender sender, Golem golem, Dossier dossier) {
        var rules = golem.settings.rules();
        long now = System.currentTimeMillis();
        // Points, percent and incidents are all computed for the same `now`. E.g. one 120-point
        // entry against a limit of 400 is shown as 30 percent and 120 points.
        reply(sender, "info-evidence", "percent", Evidence.percent(dossier, rules, now),
            "points", Math.round(Evidence.points(dossier, rules, now)), "limit", rules.limit(),
            "incidents", Evidence.incidents(dossier, now), "needed", rules.incidents());
        List<Dossier.Entry> entries = dossier.recent();
        // The loop below then runs zero times, so this line is the only entry output.
        if (entries.isEmpty()) reply(sender, "info-empty");
        // Shows at most the last SHOWN_ENTRIES entries of recent(), in its order. With 8 entries
        // this is subList(3, 8); with 2 entries Math.max keeps the start at 0.
        for (var entry : entries.subList(Math.max(0, entries.size() - SHOWN_ENTRIES), entries.size())) {
            reply(sender, "info-entry",
                "time", TIME.format(Instant.ofEpochMilli(entry.time()).atZone(ZoneId.systemDefault())),
                "text", golem.entryText(entry), "points", Math.round(entry.points()));
        }
    }

    private void pardon(CommandSender sender, Golem golem, String name) {
        var session = session(golem, name);
        if (session != null) {
            // Read before clear(), so the reply says whether anything was actually pardoned.
            boolean had = !session.dossier.empty();
            session.dossier.clear();
            // Marks the in-memory dossier as modified, since only the online copy was cleared
            // here.
            session.dossierChanged = true;
            reply(sender, had ? "pardon-done" : "pardon-nothing", "player", session.name);
            return;
        }
        var player = Bukkit.getOfflinePlayerIfCached(name);
        if (player == null) {
            reply(sender, "unknown-player", "player", name);
            return;
        }
        // The stored file is touched off the command thread; pardonStored's result picks
        // pardon-done or pardon-nothing.
        Bukkit.getAsyncScheduler().runNow(plugin, task -> reply(sender,
            golem.pardonStored(player.getUniqueId()) ? "pardon-done" : "pardon-nothing", "player", name));
    }

    private void mark(CommandSender sender, Golem golem, String name, String verdict) {
        var session = session(golem, name);
        // Unlike info and pardon, mark has no offline fallback: the verdict goes to the player's
        // live link.
        if (session == null) {
            reply(sender, "not-online", "player", name);
            return;
        }
        // Holds the link's monitor so staffMark does not interleave with other code that
        // synchronizes on the same link.
        synchronized (session.link) {
            session.link.staffMark(verdict);
        }
        reply(sender, "mark-done", "player", session.name, "verdict", verdict);
    }

    private void status(CommandSender sender, Golem golem) {
        var judge = golem.judge;
        var messages = golem.messages;
        long seconds = judge.secondsSinceAnswer();
        // A negative secondsSinceAnswer means no answer has been received yet; in that case only
        // known capabilities count as having answered.
        boolean answered = judge.capabilitiesKnown() || seconds >= 0;
        reply(sender, "status-site", "state", golem.site.state(),
            "verified", messages.plain(golem.verdictsVerified() ? "word-yes" : "word-no"));
        reply(sender, "status-players", "online", golem.online(), "recorded", golem.capture.viewers().size());
        // The negative "not yet" value is shown as "—" rather than as a number.
        reply(sender, "status-judge", "answered", messages.plain(answered ? "word-yes" : "word-no"),
            "seconds", seconds < 0 ? "—" : seconds, "failures", judge.failuresInRow(),
            "failed", judge.failedBatches(), "batches", judge.batches(), "bytes", judge.bytesSent(),
            "rtt", judge.roundTripMillis(), "paused", messages.plain(judge.paused() ? "word-yes" : "word-no"),
            "problem", judge.lastProblem() == null ? "—" : judge.lastProblem());
    }
}
