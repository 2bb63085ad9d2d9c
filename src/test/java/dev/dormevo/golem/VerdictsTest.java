/*
 * Feeds verdicts to Golem.verdict on Eve's link and checks the points they add to her dossier, the
 * console log, staff alerts and step messages, and what a due dossier leads to: an alert only, a
 * would-punish note, a paused punishment, a judge request that may be refused or time out, or a
 * confirmed ban or kick. start brings up a site that records every post as "path body" and answers
 * /heartbeat with policy, writes config.yml, enables the Host and joins Sam as op and Eve. told
 * ticks twice and returns only the "[to " lines printed since its previous call, tracked by seen,
 * so every test calls it once first to discard join output.
 */
package dev.dormevo.golem;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import dev.dormevo.golem.judge.Answers;
import dev.dormevo.golem.judge.Drain;
import dev.dormevo.golem.verdict.Dossier;
import dev.dormevo.golem.verdict.Rules;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.host.Host;

/**
 * Verdicts, conviction and the judge's answer: the test calls Golem's Answers.Sink on Eve's link as
 * JudgeService would; Sam is staff; a site on 127.0.0.1 gives the policy and takes the posts.
 */
class VerdictsTest {
    /**
     * Eve's name-based UUID, computed from "OfflinePlayer:Eve".
     */
    private static final UUID EVE = UUID.nameUUIDFromBytes("OfflinePlayer:Eve".getBytes(UTF_8));
    @TempDir Path work;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /** "path body" of every post the site got. */
    private final List<String> posts = new CopyOnWriteArrayList<>();
    /**
     * Set by the test and read on server threads; empty means the heartbeat carries an empty
     * policy.
     */
    private volatile String policy = "";
    private HttpServer site;
    private Host host;
    private Golem golem;
    /**
     * Index in lines of the first line told has not yet returned.
     */
    private int seen;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
        if (site != null) site.stop(0);
    }

    /** The site, then the host with `extra` YAML in config.yml; Sam (op) and Eve join. */
    private void start(String extra) throws IOException {
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            posts.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Only the heartbeat gets the policy, pasted unescaped into the JSON; every other path
            // gets an empty object.
            byte[] answer = (path.equals("/heartbeat") ? "{\"policy\":\"" + policy + "\"}" : "{}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        site.start();
        // The site starts first because config needs its port, and config is written before Host
        // is built so enable reads it.
        config(extra);
        host = new Host(work, getClass().getClassLoader(), lines::add);
        host.enable();
        golem = ((GolemPlugin) host.plugin()).golem;
        host.line("join Sam");
        host.line("op Sam");
        host.line("join Eve");
    }

    private void config(String extra) throws IOException {
        var file = Files.createDirectories(work.resolve("plugins/Golem")).resolve("config.yml");
        // Flow-style YAML; extra is appended as further top-level keys.
        Files.writeString(file, "language: en\nlicense: {key: test-key}\nadvanced: {site-url: 'http://127.0.0.1:"
            + site.getAddress().getPort() + "'}\n" + extra + "\n");
    }

    private Session eve() {
        return golem.session(EVE);
    }

    private void verdict(double score, int windows, double vl) {
        // The label uses Golem.format, so 0.95 reads "0.95" in the messages asserted below.
        golem.verdict(eve().link, new Answers.Verdict(score, windows, vl, "m1", "Golem AI " + Golem.format(score),
            "окон боя " + windows, 1.0));
    }

    /** Eve's dossier gets the earlier incident minutes a conviction needs; then a sure verdict makes it due. */
    private Session convict() {
        var eve = eve();
        var rules = golem.settings.rules();
        long now = System.currentTimeMillis();
        // Adds incidents()-1 entries, the i-th dated i minutes ago, each worth
        // limit/(incidents-1), so together they hold the whole limit under SURE_KEY; with
        // incidents 3 that is two entries of half the limit each.
        for (int i = 1; i < rules.incidents(); i++) {
            eve.dossier.add(new Dossier.Entry(now - i * 60_000L, "test", Rules.SURE_KEY, "Golem AI 0.91",
                rules.limit() / (rules.incidents() - 1.0)), rules.halfLifeHours());
        }
        eve.lastAlert = now; // an alert just went out, so only the decision reaches staff
        // The sure verdict falls in a new minute and makes the dossier due.
        verdict(0.95, 40, 1);
        return eve;
    }

    private String text(String key, Object... values) {
        return golem.messages.plain("prefix") + golem.messages.plain(key, values);
    }

    private boolean logged(String key, Object... values) {
        return lines.contains("[Golem] " + golem.messages.plain(key, values));
    }

    /** Two ticks, then the lines to players printed since the last call. */
    private List<String> told() {
        host.line("tick 2");
        // A snapshot, so subList indices stay valid while other threads append.
        var all = List.copyOf(lines);
        var told = all.subList(seen, all.size()).stream().filter(l -> l.startsWith("[to ")).toList();
        seen = all.size();
        return told;
    }

    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        // Up to 200 checks 50 ms apart, about ten seconds, and one final check before failing.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        if (!done.getAsBoolean()) fail("no " + what);
    }

    /** The body of the first post to `path` that `match` accepts, waiting for it. */
    private JsonObject post(String path, Predicate<JsonObject> match) throws InterruptedException {
        // Each round rescans every post from the start, so a matching post from earlier returns at
        // once.
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            for (var p : posts) {
                if (!p.startsWith(path + " ")) continue;
                var body = JsonParser.parseString(p.substring(path.length() + 1)).getAsJsonObject();
                if (match.test(body)) return body;
            }
        }
        // fail is generic in its return type, so its call can stand as the return value.
        return fail("no post to " + path);
    }

    private static long requestId(Session session) {
        // Read under the session's lock, the same lock the test holds when it moves requestedAt.
        synchronized (session) {
            return session.requestId;
        }
    }

    @Test
    void verdictsAddEvidenceLogAndAlert() throws Exception {
        start("");
        host.line("join Olga");
        host.line("op Olga");
        // Olga is op, so the assertions below show that alerts reach Sam alone.
        host.line("as Olga golem alerts"); // Olga turns alerts off
        host.line("join Carl"); // no permission
        told();
        var eve = eve();
        // The asserted percents fit a limit of 400 points: 65 points is 16%, 165 is 41%, 205 is
        // 51%.
        eve.dossier = dossier(48, "heuristics-other", 20); // 5 points left, so no percent ends in .5
        verdict(0.7, 10, 12); // 65 points; under alerts.min-score
        assertTrue(logged("log-verdict", "player", "Eve", "score", "0.70", "windows", 10, "model", "m1",
            "percent", 16));
        // VL 12 added 60 points and VL 20 adds 100, five per VL for an ordinary verdict.
        verdict(0.9, 10, 20); // 165 points: alert
        verdict(0.9, 10, 20); // ordinary evidence capped at half the limit: 205 points, the 50% step; cooldown
        verdict(0.9, 10, 20); // the ordinary key is full: nothing added
        assertEquals(200, eve.dossier.pointsOf(Rules.NET_KEY), 0.01);
        var alerts = told();
        assertEquals(2, alerts.size(), alerts.toString());
        // The alert line carries a hover whose last line names the teleport command, then the
        // click itself.
        var alert = alerts.get(0); // with its hover (the last line names the click) and the click
        assertTrue(alert.startsWith("[to Sam] " + text("alert", "player", "Eve", "score", "0.90", "percent", 41)
            + " [hover: "), alert);
        assertTrue(alert.endsWith("/tp Eve] [click: /tp Eve]"), alert);
        assertEquals("[to Sam] " + text("evidence-step", "player", "Eve", "percent", 51), alerts.get(1));
        // 205 plus 154 gives 359 points, 90% of 400, past the 80% step.
        verdict(0.95, 40, 1); // sure: surePoints whatever the VL; 359 points, the 80% step
        verdict(0.95, 40, 1); // 513 points in two incident minutes: not due, no step again
        // Two sure verdicts of 154 points each.
        assertEquals(308, eve.dossier.pointsOf(Rules.SURE_KEY), 0.01);
        assertEquals(List.of("[to Sam] " + text("evidence-step", "player", "Eve", "percent", 90)), told());
        eve.lastAlert -= 60_000; // the cooldown is over
        // The ordinary key stays at 200, so the total stays 513, 128%, and only the alert appears.
        verdict(0.9, 10, 1);
        alerts = told();
        assertEquals(1, alerts.size(), alerts.toString());
        assertTrue(alerts.get(0).startsWith("[to Sam] " + text("alert", "player", "Eve", "score", "0.90", "percent", 128)));

        // Cooling: warned at 80%, the dossier decayed from 400 to 100 points over two half-lives.
        var cooled = dossier(48, Rules.NET_KEY, 400);
        cooled.warnedPercent(80);
        eve.dossier = cooled;
        // 100 plus 25 points is 31%, under the 80% mark.
        verdict(0.9, 10, 5); // 125 points, 31%: the mark drops
        assertEquals(0, cooled.warnedPercent());
        // 75 points more give 200, 50%, so the step is announced again.
        verdict(0.9, 10, 15); // 200 points: 50% warns again
        assertEquals(List.of("[to Sam] " + text("evidence-step", "player", "Eve", "percent", 50)), told());

        config("alerts: {console: false}");
        // Reloading picks up the rewritten config with console alerts off.
        host.line("golem reload");
        int from = lines.size();
        verdict(0.9, 10, 1);
        assertTrue(lines.stream().skip(from).noneMatch(l -> l.startsWith("[Golem] Eve: score")),
            "no log-verdict with alerts.console off");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "punishment: {action: alert}   |          | alert-only",
        "punishment: {strictness: 0}   |          | alert-only",
        "punishment: {test-mode: true} |          | would-punish",
        "alerts: {console: true}       | restrict | paused"})
    void dueDossierWithoutPunishment(String config, String sitePolicy, String key) throws Exception {
        // An empty CSV column arrives as null.
        policy = sitePolicy == null ? "" : sitePolicy;
        start(config);
        // Waits until the plug-in has taken the policy from a heartbeat.
        await(() -> policy.equals(golem.site.policy()), "policy from the site");
        told();
        convict();
        var action = golem.messages.plain("action-ban");
        // Each message key takes a different set of placeholders.
        var expected = switch (key) {
            case "alert-only" -> text(key, "player", "Eve", "score", "0.95");
            case "would-punish" -> text(key, "player", "Eve", "action", action, "score", "0.95");
            default -> text(key, "player", "Eve", "action", action);
        };
        assertEquals(List.of("[to Sam] " + expected), told());
        verdict(0.95, 40, 1); // the case is closed: nothing again, no request
        assertEquals(List.of(), told());
        // No judge request was made for a dossier that cannot be punished.
        assertEquals(0L, requestId(eve()));
        if (key.equals("would-punish")) {
            assertTrue(logged("log-would", "player", "Eve", "action", action, "score", "0.95"));
        }
        // Under a site policy the punishment is still reported, marked paused, with action ban and
        // Eve's UUID.
        if (sitePolicy != null) {
            var row = post("/punishments", b -> true).getAsJsonArray("entries").get(0).getAsJsonObject();
            assertTrue(row.get("paused").getAsBoolean());
            assertEquals("ban", row.get("action").getAsString());
            assertEquals(EVE.toString(), row.getAsJsonObject("player").get("uuid").getAsString());
        }
    }

    @Test
    void dueDossierAsksTheJudgeWhoMayRefuseOrForget() throws Exception {
        start("");
        told();
        var eve = eve();
        // The 80% mark set here must come back after a refusal and after a timeout.
        eve.dossier.warnedPercent(80);
        // Called once before the conviction with its bytes dropped; only the later call's bytes
        // are checked.
        Drain.of(eve.link);
        convict();
        long first = requestId(eve);
        assertNotEquals(0L, first);
        // While a request is open the mark reads 1001.
        assertEquals(1001, eve.dossier.warnedPercent());
        // ISO-8859-1 maps each byte to one char, so a containment check on the strings is a
        // byte-for-byte check.
        var batch = new String(Drain.of(eve.link), ISO_8859_1);
        assertTrue(batch.contains(new String(eve.dossier.toBytes(), ISO_8859_1)), "the dossier in the request");
        assertTrue(batch.contains(golem.settings.rules().judgeText()), "the rules in the request");

        // A false answer with a reason counts as a refusal.
        golem.ban(eve.link, first, false, "too few");
        assertEquals(80, eve.dossier.warnedPercent());
        assertTrue(logged("log-refused", "player", "Eve", "reason", "too few"));
        assertEquals(List.of("[to Sam] " + text("refused", "player", "Eve", "reason", "too few")), told());
        // 30 points is under a tenth of 400, so no new request follows.
        verdict(0.9, 10, 6); // 30 points more, under a tenth of the limit: no new request
        assertEquals(0L, requestId(eve));
        // 154 points is more than a tenth, so a new request is made.
        verdict(0.95, 40, 1); // 154 more: a new request
        long second = requestId(eve);
        assertNotEquals(0L, second);
        golem.ban(eve.link, second, false, "still few");
        assertTrue(logged("log-refused", "player", "Eve", "reason", "still few"));
        assertEquals(List.of(), told(), "refused goes to staff at most once in ten minutes");

        verdict(0.95, 40, 1);
        long third = requestId(eve);
        assertNotEquals(0L, third);
        synchronized (eve) {
            // Moved 121 seconds into the past so the open request counts as unanswered too long.
            eve.requestedAt -= 121_000;
        }
        await(() -> requestId(eve) == 0L, "timeout of the unanswered request");
        assertEquals(80, eve.dossier.warnedPercent());
        golem.ban(eve.link, third, true, ""); // too late: ignored
        assertEquals(List.of(), told());
    }

    @ParameterizedTest
    @ValueSource(strings = {"ban", "kick"})
    void confirmedAnswerPunishes(String action) throws Exception {
        var stored = Files.createDirectories(work.resolve("plugins/Golem/players")).resolve(EVE + ".dat");
        // 40 points written 72 hours ago, three 24-hour half-lives, so 5 remain when Eve's dossier
        // loads on join.
        Files.write(stored, dossier(72, Rules.NET_KEY, 40).toBytes());
        // The two templates put the placeholders in different orders and only one has a leading
        // slash; the host's echo below shows each filled.
        start("punishment: {action: " + action + ", ban-command: '/ban {player} {uuid} {score}',"
            + " kick-command: 'kick {player} {score} {uuid}'}");
        await(() -> !eve().dossier.empty(), "Eve's stored dossier");
        told();
        var eve = convict();
        long request = requestId(eve);
        golem.ban(eve.link, request, true, "");
        var word = golem.messages.plain("action-" + action);
        assertEquals(List.of("[to Sam] " + text("punished", "player", "Eve", "action", word, "score", "0.95")), told());
        assertTrue(lines.contains(action.equals("ban") ? "Eve banned: " + EVE + " 0.95" : "Eve kicked: 0.95 " + EVE));
        // The host prints this when Eve is disconnected, for both actions.
        assertTrue(lines.contains("Eve left"));
        assertTrue(logged("log-punished", "player", "Eve", "action", word, "score", "0.95"));
        assertTrue(eve.dossier.empty());
        // Only a ban is counted in the emptied dossier.
        assertEquals(action.equals("ban") ? 1 : 0, eve.dossier.bans());
        // A ban leaves a file holding one ban; after a kick the empty dossier's file is deleted.
        await(() -> action.equals("ban") ? bans(stored) == 1 : !Files.exists(stored), "the dossier saved");

        var row = post("/punishments", b -> true).getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals(action, row.get("action").getAsString());
        // The request id goes out as lowercase hex without leading zeros, as Long.toHexString
        // writes it.
        assertEquals(Long.toHexString(request), row.get("request").getAsString());
        assertFalse(row.get("paused").getAsBoolean());
        if (action.equals("ban")) {
            // A ban is also reported to the network under the same request id.
            post("/network", b -> b.getAsJsonArray("reports").toString().contains(Long.toHexString(request)));
        }
    }

    /** A dossier with one entry of `points` made `hours` ago (half-life 24 hours). */
    private static Dossier dossier(int hours, String check, double points) {
        var dossier = new Dossier();
        // With a half-life of 24 hours, 48 hours ago leaves a quarter of the points and 72 hours
        // an eighth.
        long at = System.currentTimeMillis() - hours * 3_600_000L;
        dossier.add(new Dossier.Entry(at, "test", check, "old", points), 24);
        return dossier;
    }

    private static int bans(Path file) {
        try {
            return Dossier.fromBytes(Files.readAllBytes(file)).bans();
        } catch (IOException unreadable) {
            // -1 when the file cannot be read or is not there yet, so the await above keeps
            // polling.
            return -1;
        }
    }
}
