package dev.dormevo.golem.verdict;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The record of one player: a decaying accumulator of heuristic
 * incidents, a short trail of recent entries, and a small ledger
 * of warnings handed out and bans received.
 *
 * Thread-safe via synchronized methods.
 */
public final class Dossier {

    /** Trail entries kept. */
    static final int MAX_ENTRIES = 40;
    /** Distinct incident minutes remembered (bounds memory). */
    static final int MAX_INCIDENTS = 300;

    /** One recorded incident. */
    public record Entry(long time, String server, String check, String message, double points) { }

    private double points;
    private long updated;
    private final Map<String, Double> perCheck = new HashMap<>();
    /** Minutes (epoch minutes) in which something happened; rules count distinct minutes. */
    private final TreeSet<Long> incidentMinutes = new TreeSet<>();
    private final Deque<Entry> recent = new ArrayDeque<>();
    private int warnedPercent;
    private int bans;
    private long lastBan;

    /** Record an incident: decay first, then add. */
    public synchronized void add(Entry entry, double halfLifeHours) {
        // Decay must run before the new points are added, or the fresh incident would be decayed
        // as if it were old.
        decay(entry.time(), halfLifeHours);
        points += entry.points();
        perCheck.merge(entry.check(), entry.points(), Double::sum);
        // Incidents are stored per epoch minute, so several reports in the same minute count once.
        incidentMinutes.add(entry.time() / 60_000L);
        // The oldest minutes are dropped first, so counts over long windows can undercount once
        // 300 minutes are held.
        while (incidentMinutes.size() > MAX_INCIDENTS) {
            incidentMinutes.pollFirst();
        }
        recent.addLast(entry);
        while (recent.size() > MAX_ENTRIES) {
            recent.pollFirst();
        }
    }

    /** Decay total and per-check scores up to {@code now}. Idempotent for equal times. */
    public synchronized void decay(long now, double halfLifeHours) {
        // Until the first incident is recorded there is nothing to decay, so the clock only
        // starts; a non-positive half-life disables decay and just advances the clock.
        if (updated == 0 || halfLifeHours <= 0) {
            updated = Math.max(updated, now);
            return;
        }
        double hours = (now - updated) / 3_600_000.0;
        // An earlier or equal time does nothing, so out-of-order calls never grow the score and
        // repeated calls at one instant are harmless.
        if (hours <= 0) {
            return;
        }
        // Example: 12 hours with a 24-hour half-life gives factor 0.5^0.5, about 0.707, so 100
        // points become about 70.7.
        double factor = Math.pow(0.5, hours / halfLifeHours);
        points *= factor;
        perCheck.replaceAll((k, v) -> v * factor);
        // Per-check scores under 0.01 are dropped so the map only keeps checks that still matter.
        perCheck.values().removeIf(v -> v < 0.01);
        if (points < 0.01) {
            points = 0;
        }
        updated = now;
    }

    public synchronized double points() {
        return points;
    }

    public synchronized double pointsOf(String check) {
        return perCheck.getOrDefault(check, 0d);
    }

    public synchronized int incidents(long now, long windowMillis) {
        // Counts minutes at or after the start of the window, rounded down to its minute.
        return incidentMinutes.tailSet((now - windowMillis) / 60_000L).size();
    }

    public synchronized List<Entry> recent() {
        return new ArrayList<>(recent);
    }

    public synchronized int warnedPercent() {
        return warnedPercent;
    }

    public synchronized void warnedPercent(int percent) {
        this.warnedPercent = percent;
    }

    public synchronized int bans() {
        return bans;
    }

    public synchronized long lastBan() {
        return lastBan;
    }

    public synchronized boolean empty() {
        // Ban count, last ban and warning level are ignored here, so a banned player with no
        // current evidence still reads as empty.
        return points <= 0 && recent.isEmpty();
    }

    /** The player earned a ban: count it and start with a clean slate. */
    public synchronized void banned(long now) {
        bans++;
        lastBan = now;
        clear();
    }

    /** Wipe the accumulator; the ban count and last ban time are kept. */
    public synchronized void clear() {
        points = 0;
        perCheck.clear();
        incidentMinutes.clear();
        recent.clear();
        // The decay clock in updated is kept, so decay resumes from the last known time after a
        // wipe.
        warnedPercent = 0;
    }

    /** Serialize to a compact byte array for storage. */
    public synchronized byte[] toBytes() {
        var out = new ByteArrayOutputStream(512);
        try (var data = new DataOutputStream(out)) {
            writeTo(data);
        } catch (IOException e) {
            throw new IllegalStateException(e); // ByteArrayOutputStream does not throw
        }
        return out.toByteArray();
    }

    /**
     * Field order here is the storage format and must stay in step with readFrom.
     */
    synchronized void writeTo(DataOutput out) throws IOException {
        out.writeDouble(points);
        out.writeLong(updated);
        out.writeInt(perCheck.size());
        for (var e : perCheck.entrySet()) {
            // writeUTF fails for strings whose encoded form exceeds 65535 bytes.
            out.writeUTF(e.getKey());
            out.writeDouble(e.getValue());
        }
        out.writeInt(incidentMinutes.size());
        for (long minute : incidentMinutes) {
            out.writeLong(minute);
        }
        out.writeInt(recent.size());
        for (var e : recent) {
            out.writeLong(e.time());
            out.writeUTF(e.server());
            out.writeUTF(e.check());
            out.writeUTF(e.message());
            out.writeDouble(e.points());
        }
        out.writeInt(warnedPercent);
        out.writeInt(bans);
        out.writeLong(lastBan);
    }

    public static Dossier fromBytes(byte[] data) throws IOException {
        var dossier = new Dossier();
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            dossier.readFrom(in);
        }
        return dossier;
    }

    synchronized void readFrom(DataInput in) throws IOException {
        points = in.readDouble();
        updated = in.readLong();
        int keys = in.readInt();
        for (int i = 0; i < keys; i++) {
            perCheck.put(in.readUTF(), in.readDouble());
        }
        int minutes = in.readInt();
        for (int i = 0; i < minutes; i++) {
            incidentMinutes.add(in.readLong());
        }
        int entries = in.readInt();
        for (int i = 0; i < entries; i++) {
            recent.addLast(new Entry(in.readLong(), in.readUTF(), in.readUTF(), in.readUTF(), in.readDouble()));
        }
        // The stored warning level is capped at 1000 when read back.
        warnedPercent = Math.min(in.readInt(), 1_000);
        bans = in.readInt();
        lastBan = in.readLong();
    }
}
