/*
 * Sends server ping packets with tagged ids and keeps a running average of round-trip times from
 * the answers, running any attached tasks when their ping is answered. All state sits in plain
 * fields and a HashMap with no locking.
 */
package dev.dormevo.golem.capture;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Pings {
    /**
     * Top byte of every id this class sends; ours tests only that byte.
     */
    static final int ID_TAG = 0x47;
    private static final int MAX_PENDING = 2000;
    private static final long DROP_AFTER_MILLIS = 60_000L;

    private static final class Pending {
        final long sentAt;
        List<Runnable> tasks;

        Pending(long sentAt) {
            this.sentAt = sentAt;
        }
    }

    private int counter;
    private final Map<Integer, Pending> pending = new HashMap<>();
    private long sum;
    private long count;

    static boolean ours(int id) {
        return (id >>> 24) == ID_TAG;
    }

    void send(Object channel, Runnable task, boolean beforeCurrent) {
        if (channel == null) {
            if (task != null)
                task.run();
            return;
        }
        // The low 24 bits come from the counter, so ids repeat after 16777216 pings.
        var id = (ID_TAG << 24) | (counter++ & 0xFFFFFF);
        var entry = new Pending(System.currentTimeMillis());
        if (task != null) {
            entry.tasks = new ArrayList<>(2);
            entry.tasks.add(task);
        }
        // When the map is full, entries older than 60 seconds are pruned first. If it is still
        // full, no ping is sent and the task never runs.
        if (pending.size() >= MAX_PENDING)
            prune(entry.sentAt);
        if (pending.size() >= MAX_PENDING)
            return;
        pending.put(id, entry);
        var ping = new WrapperPlayServerPing(id);
        PacketEvents.getAPI().getProtocolManager().writePacketSilently(channel, ping);
    }

    private void prune(long now) {
        pending.values().removeIf(entry -> now - entry.sentAt > DROP_AFTER_MILLIS);
    }

    void answered(int id) {
        var entry = pending.remove(id);
        if (entry == null)
            return;
        // The round trip is clamped to between 0 and 1000 ms.
        var roundTrip = Math.min(1000L, Math.max(0L, System.currentTimeMillis() - entry.sentAt));
        sum += roundTrip;
        // Halving both values past 4096 samples keeps the average unchanged but gives older
        // samples less weight.
        if (++count > 4096) {
            sum /= 2;
            count /= 2;
        }
        if (entry.tasks != null)
            for (var task : entry.tasks)
                task.run();
    }

    int latency() {
        // Rounds to the nearest millisecond; for example, a sum of 250 over 4 answers gives 63.
        return count == 0 ? 0 : (int) ((double) sum / count + 0.5);
    }

    int pendingCount() {
        return pending.size();
    }
}
