/*
 * Holds one player's state: identity and link fixed at construction, plus scores, timing, request
 * bookkeeping and the last seen hotbar and offhand. Volatile fields are safe to read from other
 * threads; the plain ones carry no such visibility guarantee.
 */
package dev.dormevo.golem;

import dev.dormevo.golem.judge.Link;
import dev.dormevo.golem.verdict.Dossier;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.UUID;

import org.bukkit.Material;

// One player's state. Volatile fields are the ones read from other threads.
final class Session {
    final UUID id;
    final String name;
    final Link link;
    volatile Dossier dossier = new Dossier();
    volatile ScheduledTask task;
    volatile boolean dossierChanged;
    long ticks;
    volatile long windows;
    /**
     * NaN marks a score not yet recorded; any comparison against NaN is false, so it never passes
     * a threshold.
     */
    volatile double lastScore = Double.NaN;
    volatile double bestScore = Double.NaN;
    volatile double bestVerdict = Double.NaN;
    volatile String model;
    volatile long lastAlert;
    volatile boolean hinted;
    // The request in flight.
    long requestId;
    long requestedAt;
    int warnedBefore;
    long refusedAt;
    double refusedPoints;
    long refusalNoticeAt;
    /**
     * Nine slots, one per hotbar position, each null until filled.
     */
    Material[] hotbar = new Material[9];
    Material offhand;

    Session(UUID id, String name, Link link) {
        this.id = id;
        this.name = name;
        this.link = link;
    }
}
