package dev.dormevo.golem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import dev.dormevo.golem.judge.Link;
import dev.dormevo.golem.site.Site;
import dev.dormevo.golem.verdict.Dossier;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Host;

/** Outbox, Store, bypass hints and site notices; the test serves the licence site on 127.0.0.1. */
class OutboxStoreTest {
    private static final String NOTICE = "Проверка связи";
    @TempDir
    Path work;
    /**
     * Every line the host prints; copy-on-write so the test can stream it while other threads
     * append.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /** Every body the site got, with its path under "_path". */
    private final List<JsonObject> posts = new CopyOnWriteArrayList<>();
    /** The heartbeat waits for this, so staff is online before the notice comes. */
    private final CountDownLatch beat = new CountDownLatch(1);
    /**
     * Written by the test thread and read on server threads, hence volatile.
     */
    private volatile int journalStatus = 200;
    private HttpServer server;
    private String url;
    private Host host;

    /** /heartbeat gives a notice; /network lists every report as done and describes Alice. */
    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system pick a free port; url is built from it after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a heartbeat blocked on beat from holding up the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            var body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
            body.addProperty("_path", path);
            var answer = new JsonObject();
            int status = 200;
            if (path.equals("/heartbeat")) {
                // Waits at most ten seconds and ignores interruption, then sends the notice
                // anyway.
                try { beat.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
                answer.add("notices", JsonParser.parseString(
                    "[{\"level\":\"warning\",\"code\":\"t\",\"text\":\"" + NOTICE + "\"}]"));
            } else if (path.equals("/punishments")) {
                status = journalStatus;
            } else if (path.equals("/network")) {
                var done = new JsonArray();
                // Each report's request value is echoed back as done, so later network posts
                // should leave those reports out.
                array(body, "reports").forEach(r -> done.add(r.getAsJsonObject().get("request")));
                answer.add("done", done);
                answer.add("players", JsonParser.parseString("[{\"id\":\"" + net("Alice")
                    + "\",\"projects\":2,\"bans\":1,\"functions\":[\"aim\",\"reach\"]}]"));
            }
            // Recorded before the response goes out, so a client that has its answer can already
            // find its body here.
            posts.add(body);
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        // Releases a heartbeat still waiting, for tests that never call enable.
        beat.countDown();
        if (host != null) host.stop();
        server.stop(0);
    }

    /** The plug-in with a key and this site; Staff (op) and Alice online, then the heartbeat is answered. */
    private void enable() throws Exception {
        host = new Host(work, getClass().getClassLoader(), lines::add);
        // Written before enable so the plug-in starts with licence key K and this site's url.
        Files.writeString(host.plugin().getDataFolder().toPath().resolve("config.yml"),
            "license:\n  key: K\nadvanced:\n  site-url: \"" + url + "\"\n");
        host.enable();
        // Staff is made op before joining; Alice is not op.
        host.line("op Staff");
        host.line("join Staff");
        host.line("join Alice");
        // Released last, so the first heartbeat answer, and its notice, arrives only once Staff is
        // online.
        beat.countDown();
    }

    private Golem golem() {
        return ((GolemPlugin) host.plugin()).golem;
    }

    private static UUID uuid(String name) {
        // The name-based UUID of "OfflinePlayer:" plus the name, so tests can compute a player's
        // id from the name alone.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String net(String name) {
        return Outbox.networkId(uuid(name));
    }

    private Link link(String name) {
        return golem().session(uuid(name)).link;
    }

    private String text(String key, Object... values) {
        // The plain-text form of a prefixed message, as chat lines show it.
        return golem().messages.plain("prefix") + golem().messages.plain(key, values);
    }

    private Path stored(String name) {
        return host.plugin().getDataFolder().toPath().resolve("players/" + uuid(name) + ".dat");
    }

    private static Stream<JsonObject> array(JsonObject body, String name) {
        // A missing or non-array field gives an empty stream instead of an error.
        return body.get(name) instanceof JsonArray array
            ? StreamSupport.stream(array.spliterator(), false).map(JsonElement::getAsJsonObject) : Stream.empty();
    }

    private Stream<JsonObject> posts(String path) {
        return posts.stream().filter(p -> p.get("_path").getAsString().equals(path));
    }

    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        // Checks at once, then every 50 ms for up to 15 seconds; the sleep sits in the update
        // clause so the first check is not delayed.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (done.getAsBoolean()) return;
        }
        fail("no " + what);
    }

    @Test
    void journalGoesInHundredsAndComesBackWhenThePostFails() throws Exception {
        var site = new Site(work, "K", url, null, null, message -> { });
        var outbox = new Outbox(() -> site, (id, player) -> { });
        var queued = new HashSet<String>();
        // 150 entries with distinct names and distinct long values.
        for (int i = 0; i < 150; i++) outbox.punishment(uuid("P" + i), "P" + i, "ban", 10, 1, "r", (long) i + 1, false);
        // The 500 and 403 flushes each post 100 entries and fail; the first 200 posts 100 and the
        // second 200 posts the last 50; the fifth flush finds nothing left, giving the four sizes
        // asserted below.
        for (int status : new int[] {500, 403, 200, 200, 200}) {
            journalStatus = status;
            outbox.flush(true, false);
        }
        // Stopped before reading posts so the list no longer grows.
        site.stop();
        var sent = posts("/punishments").toList();
        assertEquals(List.of(100, 100, 100, 50), sent.stream().map(p -> p.getAsJsonArray("entries").size()).toList());
        assertTrue(sent.stream().allMatch(p -> p.get("key").getAsString().equals("K")));
        // The ids of the first, failed batch.
        sent.get(0).getAsJsonArray("entries").forEach(e -> queued.add(e.getAsJsonObject().get("id").getAsString()));
        // The third and fourth posts are the two that succeeded.
        var delivered = sent.subList(2, 4).stream().flatMap(p -> array(p, "entries"))
            .map(e -> e.get("id").getAsString()).collect(Collectors.toSet());
        assertEquals(150, delivered.size());
        assertTrue(delivered.containsAll(queued), "the failed rows are sent again");
    }

    @Test
    void networkPostCarriesUnbansAndLookupsDropsDoneAndHintsStaff() throws Exception {
        enable();
        host.line("join Bob");
        host.line("pardon Alice");
        host.line("as Staff unban Bob");
        // Console pardon and Staff's unban must each yield a report carrying that player's network
        // id.
        await(() -> posts("/network").flatMap(p -> array(p, "reports")).map(r -> r.get("id").getAsString())
            .collect(Collectors.toSet()).containsAll(Set.of(net("Alice"), net("Bob"))), "unban report of each");
        assertTrue(posts("/network").flatMap(p -> array(p, "reports"))
            .allMatch(r -> r.get("action").getAsString().equals("unban")));
        var asked = posts("/network").flatMap(p -> p.getAsJsonArray("lookup").asList().stream())
            .map(JsonElement::getAsString).collect(Collectors.toSet());
        // Every online player's network id, Staff included, is looked up.
        assertTrue(asked.containsAll(Set.of(net("Staff"), net("Alice"), net("Bob"))), asked.toString());
        // Built from the site's description of Alice: its functions array is joined with a comma
        // and space.
        String hint = "[to Staff] " + text("network-hint", "player", "Alice", "projects", 2, "bans", 1,
            "functions", "aim, reach");
        // Ticks on each poll, since the hint only reaches Staff on a tick.
        await(() -> { host.line("tick"); return lines.contains(hint); }, hint);
        host.line("join Carl");
        await(() -> posts("/network").anyMatch(p -> p.getAsJsonArray("lookup").toString().contains(net("Carl"))),
            "lookup of Carl");
        var last = posts("/network").filter(p -> p.getAsJsonArray("lookup").toString().contains(net("Carl")))
            .findFirst().orElseThrow();
        // The site listed every earlier report as done, so the post that looks up Carl carries
        // none.
        assertEquals(0, last.getAsJsonArray("reports").size(), "reports listed as done are dropped");
    }

    @Test
    void dossierIsSavedOnQuitAndStopLoadedOnJoinDeletedWhenEmpty() throws Exception {
        enable();
        // The second argument of add below is the same 24 the other tests pass.
        var entry = new Dossier.Entry(System.currentTimeMillis(), "test", "heuristics-combat-net",
            "сеть 0.93 · окон боя 40", 120);
        golem().session(uuid("Alice")).dossier.add(entry, 24);
        host.line("quit Alice");
        // Saving happens on quit, which the test only sees by polling for the file.
        await(() -> Files.exists(stored("Alice")), "file on quit");
        host.line("join Alice");
        await(() -> !golem().session(uuid("Alice")).dossier.empty(), "dossier loaded on join");
        assertEquals(List.of(entry), golem().session(uuid("Alice")).dossier.recent());
        // Cleared, the dossier's file is removed on the next quit rather than kept.
        golem().session(uuid("Alice")).dossier.clear();
        host.line("quit Alice");
        await(() -> !Files.exists(stored("Alice")), "empty dossier deleted");

        host.line("join Bob");
        // A dossier with only a ban recorded still counts as worth keeping.
        golem().session(uuid("Bob")).dossier.banned(System.currentTimeMillis());
        host.line("quit Bob");
        await(() -> Files.exists(stored("Bob")), "a ban alone kept");

        // A file that is not a dossier is logged as unreadable and replaced by an empty dossier.
        Files.writeString(stored("Eve"), "not a dossier");
        host.line("join Eve");
        String unreadable = "[Golem] players/" + uuid("Eve") + ".dat unreadable, starting over: ";
        await(() -> lines.stream().anyMatch(l -> l.startsWith(unreadable)), unreadable);
        var eve = golem().session(uuid("Eve")).dossier;
        assertTrue(eve.empty());
        eve.add(entry, 24);
        // Stopping the host saves dossiers of players still online.
        host.stop();
        assertEquals(List.of(entry), Dossier.fromBytes(Files.readAllBytes(stored("Eve"))).recent(), "saved on stop");
    }

    @Test
    void bypassHintOnceASessionAndSiteNoticesReachAdmins() throws Exception {
        enable();
        String hint = "[to Staff] " + text("hint-bypass", "player", "Alice");
        // Two hints in one session reach Staff once after the tick.
        golem().huntHint(link("Alice"));
        golem().huntHint(link("Alice"));
        host.line("tick");
        assertEquals(1, lines.stream().filter(hint::equals).count());
        host.line("quit Alice");
        // Rejoining starts a new session, so one more hint goes through.
        host.line("join Alice");
        golem().huntHint(link("Alice"));
        host.line("tick");
        assertEquals(2, lines.stream().filter(hint::equals).count());

        String notice = text("notice", "text", NOTICE);
        // The site notice is logged to console with the plug-in's tag.
        await(() -> lines.contains("[Golem] " + NOTICE), "notice logged");
        await(() -> { host.line("tick"); return lines.contains("[to Staff] " + notice); }, "notice to staff");
        // Alice is not op, so she never gets the notice.
        assertFalse(lines.contains("[to Alice] " + notice));
        host.line("op Ann");
        host.line("join Ann");
        // No tick here: the notice reaches an admin at join itself.
        assertTrue(lines.contains("[to Ann] " + notice), "an admin joining later sees it");
    }
}
