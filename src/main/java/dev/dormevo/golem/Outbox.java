package dev.dormevo.golem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dormevo.golem.site.Site;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

// Batched uploads, sent on each flush. It carries two independent jobs: the punishment journal
// (every enforced verdict) and the network dossier (bans to share, players to ask about). They
// have separate switches, so neither drags the other.
final class Outbox {
    private static final int JOURNAL_BATCH = 100;
    private static final int NETWORK_BATCH = 50;

    private final Supplier<Site> sites;
    private final BiConsumer<UUID, JsonObject> networkHint;
    private final ConcurrentLinkedQueue<JsonObject> journal = new ConcurrentLinkedQueue<>();
    private final Map<String, JsonObject> reports = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<UUID> lookups = new ConcurrentLinkedQueue<>();
    // blind id → who, for the duration of one round trip.
    private final Map<String, UUID> lookupIds = new ConcurrentHashMap<>();
    private volatile boolean share;

    Outbox(Supplier<Site> sites, BiConsumer<UUID, JsonObject> networkHint) {
        this.sites = sites;
        this.networkHint = networkHint;
    }

    void share(boolean share) {
        this.share = share;
    }

    // One row of the journal.
    void punishment(UUID player, String name, String action, double points, int episodes,
            String report, Long request, boolean paused) {
        JsonObject row = new JsonObject();
        row.addProperty("id", "golem-" + UUID.randomUUID());
        row.addProperty("at", Instant.now().toString());
        JsonObject who = new JsonObject();
        who.addProperty("name", name);
        who.addProperty("uuid", player.toString());
        row.add("player", who);
        row.addProperty("action", action);
        row.addProperty("check", "Golem");
        // Points are rounded to a whole number, so 2.5 becomes 3 and 2.4 becomes 2.
        row.addProperty("points", Math.round(points));
        row.addProperty("episodes", episodes);
        // Reports longer than 4000 chars are cut to their first 4000. A null report throws here.
        row.addProperty("report", report.length() > 4000 ? report.substring(0, 4000) : report);
        if (request != null) {
            row.addProperty("request", Long.toHexString(request));
        }
        row.addProperty("paused", paused);
        journal.add(row);
    }

    // A dossier entry out, keyed by the request handle in hex.
    void ban(UUID player, long request, String action) {
        JsonObject report = new JsonObject();
        // Blind identity: the network report carries this one-way hash, not the UUID.
        String id = networkId(player);
        report.addProperty("id", id);
        report.addProperty("request", Long.toHexString(request));
        report.addProperty("action", action);
        report.addProperty("function", "Golem");
        report.addProperty("at", System.currentTimeMillis());
        // Version 3 UUIDs are name-based, which is how offline-mode servers derive them, so this
        // flags an offline-mode identity.
        report.addProperty("offline", player.version() == 3);
        // Keyed by player and request: a second ban with the same request replaces the first,
        // while unbans (all request 0) of different players stay apart.
        reports.put(id + " " + report.get("request").getAsString(), report);
    }

    void lookup(UUID player) {
        lookups.add(player);
    }

    // Ships the accumulated work. The journal goes in batches of 100 and is re-queued if the
    // post fails; the network ships whenever it has a report to share or someone to ask about.
    // Reports stay queued until the answer lists them as done.
    void flush(boolean journalOn, boolean networkOn) {
        Site site = sites.get();

        if (journalOn && !journal.isEmpty()) {
            JsonArray entries = new JsonArray();
            List<JsonObject> taken = new ArrayList<>();
            for (int i = 0; i < JOURNAL_BATCH; i++) {
                JsonObject row = journal.poll();
                if (row == null) {
                    break;
                }
                entries.add(row);
                taken.add(row);
            }
            JsonObject body = new JsonObject();
            body.add("entries", entries);
            if (site.post("/punishments", body) == null) {
                // On failure the taken rows go back at the tail, so a later flush may ship them
                // after newer rows.
                journal.addAll(taken);
            }
        } else if (!journalOn) {
            // The admin turned recording off: the queue must not grow forever, and turning it
            // back on later must not ship a month of "while it was off".
            journal.clear();
        }

        // Turning the network off discards pending reports and lookups instead of holding them for
        // later.
        if (!networkOn) {
            reports.clear();
            lookups.clear();
            return;
        }

        if (reports.isEmpty() && lookups.isEmpty()) {
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("instanceId", site.instanceId());
        if (site.serverId() != null) {
            body.addProperty("serverId", site.serverId());
        }
        body.addProperty("share", share);

        JsonArray reportArray = new JsonArray();
        int reportsTaken = 0;
        // Reports are only copied here, not removed, so the same 50 may go out again on every
        // flush until the answer lists them as done. Map iteration order decides which 50 ship
        // first.
        for (JsonObject report : reports.values()) {
            if (reportsTaken++ >= NETWORK_BATCH) {
                break;
            }
            reportArray.add(report);
        }
        body.add("reports", reportArray);

        JsonArray lookupArray = new JsonArray();
        // Lookups are drained at up to 100 per post, twice the report cap, and unlike reports they
        // are not re-queued when the post fails.
        for (int i = 0; i < NETWORK_BATCH * 2; i++) {
            UUID player = lookups.poll();
            if (player == null) {
                break;
            }
            String id = networkId(player);
            // Only the hash goes out, so this map is the sole way back from an answered id to the
            // player. It lives for one round trip.
            lookupIds.put(id, player);
            lookupArray.add(id);
        }
        body.add("lookup", lookupArray);

        JsonObject answer = site.post("/network", body);
        if (answer == null) {
            return;
        }

        JsonElement done = answer.get("done");
        if (done instanceof JsonArray doneArray) {
            for (JsonElement ref : doneArray) {
                // Each done entry is a hex request string as sent; every report of it is cleared.
                String request = ref.getAsString();
                reports.values().removeIf(report -> report.get("request").getAsString().equals(request));
            }
        }

        JsonElement players = answer.get("players");
        if (players instanceof JsonArray playerArray) {
            for (JsonElement entry : playerArray) {
                if (!entry.isJsonObject()) {
                    continue;
                }
                JsonObject dossier = entry.getAsJsonObject();
                // A dossier entry without an "id" field throws here and aborts the rest of the
                // flush.
                UUID who = lookupIds.remove(dossier.get("id").getAsString());
                if (who != null) {
                    networkHint.accept(who, dossier);
                }
            }
        }
        // Ids the answer did not mention are dropped here, and those players are not asked about
        // again unless lookup is called anew.
        lookupIds.clear();
    }

    // SHA-256 over "dormevo-net:v1:" + the lowercased UUID, as lowercase hex. Stable and one-way.
    static String networkId(UUID player) {
        try {
            // The prefix and lowercasing keep the id stable for the same UUID. Changing either
            // changes every id the network knows.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("dormevo-net:v1:" + player.toString().toLowerCase(Locale.ROOT))
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first. The mask strips sign
                // extension, so byte -1 gives "ff". 32 bytes give 64 characters.
                out.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException cannotHappen) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(cannotHappen);
        }
    }
}
