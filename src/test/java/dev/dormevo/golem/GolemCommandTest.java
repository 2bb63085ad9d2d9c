/*
 * Runs /golem end to end through the stub Host: commands, joins, quits and ticks are fed in as
 * text lines, and every output line is collected. Each test starts a fresh plug-in in its own
 * temporary folder, with Alice an operator and Carl a plain player. Expected replies are built
 * from the plug-in's own Messages, so they follow the configured language. expect() polls for
 * them, because replies about offline players arrive from the async scheduler.
 */
package dev.dormevo.golem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.dormevo.golem.judge.Drain;
import dev.dormevo.golem.verdict.Dossier;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Host;

/** /golem through the host and the real plug-in; the console is the sender unless a line says `as`. */
class GolemCommandTest {
    @TempDir
    Path work;
    /**
     * Copy-on-write because replies sent from async tasks add lines while the test thread reads
     * them.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private Host host;

    @BeforeEach
    void start() {
        host = new Host(work, getClass().getClassLoader(), lines::add);
        host.enable();
        host.line("join Alice");
        host.line("op Alice");
        // Carl is not an operator, which the refusals test relies on.
        host.line("join Carl");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private Golem golem() {
        return ((GolemPlugin) host.plugin()).golem;
    }

    private static UUID uuid(String name) {
        // The name-based UUID that offline players get; golem().session(uuid(...)) finds the
        // joined players by it.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private String text(String key, Object... values) {
        // Matches what prefixed() renders, as plain text: prefix first, then the keyed text.
        return golem().messages.plain("prefix") + golem().messages.plain(key, values);
    }

    /** Feeds the line, then waits until, for each of `expected`, an output line after it ends with it. */
    private void expect(String line, String... expected) throws InterruptedException {
        // Only lines after this point count, so earlier identical replies cannot satisfy the
        // check.
        int from = lines.size();
        host.line(line);
        // Up to 100 polls of 50 ms, about five seconds, before failing.
        for (int i = 0; i < 100; i++) {
            var output = lines.subList(from, lines.size());
            // endsWith, because lines sent to a player start with "[to <name>] ".
            if (Arrays.stream(expected).allMatch(e -> output.stream().anyMatch(l -> l.endsWith(e)))) return;
            Thread.sleep(50);
        }
        fail("not all of " + Arrays.toString(expected) + " after '" + line + "' in "
            + lines.subList(from, lines.size()));
    }

    /** Eve is online with one entry of 120 points in her dossier. */
    private Session eveWithEntry() {
        host.line("join Eve");
        var session = golem().session(uuid("Eve"));
        session.dossier.add(new Dossier.Entry(System.currentTimeMillis(), "test", "heuristics-combat-net",
            "сеть 0.93 · окон боя 40", 120), 24);
        return session;
    }

    private Path stored(String name) {
        return host.plugin().getDataFolder().toPath().resolve("players/" + uuid(name) + ".dat");
    }

    /** Eve quits; her dossier is saved asynchronously. */
    private void eveQuits() throws InterruptedException {
        host.line("quit Eve");
        // The same bounded poll as expect(), but waiting for the saved file.
        for (int i = 0; i < 100 && !Files.exists(stored("Eve")); i++) Thread.sleep(50);
        assertTrue(Files.exists(stored("Eve")));
    }

    @Test
    void alertsToggleWhoGetsStaffLines() throws InterruptedException {
        host.line("join Bob");
        host.line("op Bob");
        // With Alice's alerts off, Bob, another operator, must still get staff lines.
        expect("as Alice golem alerts", "[to Alice] " + text("alerts-off"));
        golem().staff(Component.text("probe one"), null);
        // Staff lines are delivered on a tick, so they are only checked after it.
        host.line("tick");
        assertTrue(lines.contains("[to Bob] probe one"));
        assertFalse(lines.contains("[to Alice] probe one"));
        expect("as Alice golem alerts", "[to Alice] " + text("alerts-on"));
        golem().staff(Component.text("probe two"), null);
        host.line("tick");
        assertTrue(lines.contains("[to Alice] probe two"));
        // The console is not a player, so the toggle is refused.
        expect("golem alerts", text("players-only"));
    }

    @Test
    void infoShowsOnlineAndStoredDossiers() throws InterruptedException {
        var entry = golem().entryText(eveWithEntry().dossier.recent().get(0));
        assertEquals("Golem 0.93 · 40 окон", entry);
        expect("as Alice golem info Eve", "[to Alice] " + text("info-head", "player", "Eve"),
            "[to Alice] " + text("info-evidence",
                "percent", 30, "points", 120, "limit", 400, "incidents", 1, "needed", 3),
            entry + " +120");
        eveQuits();
        // After the quit, the same dossier is shown from the stored file.
        expect("golem info Eve", text("info-head", "player", "Eve"), entry + " +120");
        host.line("quit Carl");
        // Carl had no entries, and the reply is info-none rather than unknown-player because he
        // has joined before.
        expect("golem info Carl", text("info-none", "player", "Carl"));
    }

    @Test
    void pardonEmptiesDossiers() throws InterruptedException {
        eveWithEntry();
        eveQuits();
        expect("golem pardon Eve", text("pardon-done", "player", "Eve"));
        // Pardoning an offline player removes the stored file, so a second pardon finds nothing.
        assertFalse(Files.exists(stored("Eve")));
        expect("golem pardon Eve", text("pardon-nothing", "player", "Eve"));
        var online = eveWithEntry();
        expect("as Alice golem pardon Eve", text("pardon-done", "player", "Eve"));
        // The online path clears the live dossier and flags it as changed.
        assertTrue(online.dossier.empty() && online.dossierChanged);
    }

    @Test
    void markQueuesTheStaffVerdict() throws InterruptedException {
        var link = golem().session(uuid("Carl")).link;
        // Drains what the link already queued, so the next batch holds only what mark added.
        Drain.of(link);
        expect("golem mark Carl cheater", text("mark-done", "player", "Carl", "verdict", "cheater"));
        byte[] batch = Drain.of(link);
        byte[] word = "cheater".getBytes(StandardCharsets.UTF_8);
        // The verdict's UTF-8 bytes end the drained batch.
        assertArrayEquals(word, Arrays.copyOfRange(batch, batch.length - word.length, batch.length));
    }

    @Test
    void statusAndReloadReplyAndApply() throws Exception {
        expect("golem status",
            text("status-site", "state", golem().site.state(), "verified", golem().messages.plain("word-no")),
            text("status-players", "online", 2, "recorded", golem().capture.viewers().size()));
        var config = host.plugin().getDataFolder().toPath().resolve("config.yml");
        // Switches the language on disk, so the reload must pick up both the settings and the
        // English texts.
        Files.writeString(config, Files.readString(config).replace("language: ru", "language: en"));
        expect("golem reload", "[Golem] Settings and texts reloaded.");
        assertEquals("en", golem().settings.language());
        // A bare /golem now prints the usage in English.
        expect("golem", "/golem alerts · info <player> · pardon <player> · mark <player> <verdict> · status"
            + " · reload");
    }

    @Test
    void refusals() throws InterruptedException {
        expect("as Carl golem status", "[to Carl] " + text("no-permission"));
        expect("as Carl golem info Alice", "[to Carl] " + text("no-permission"));
        // Nobody never joined, so the server cache has no entry and the reply is unknown-player.
        expect("golem info Nobody", text("unknown-player", "player", "Nobody"));
        // mark only looks for online players, so the same name gives not-online here.
        expect("golem mark Nobody cheater", text("not-online", "player", "Nobody"));
        expect("golem frobnicate", text("usage"));
    }
}
