/*
 * Tests Site against a local HttpServer whose status and JSON come from a function of the request
 * path. Each request is logged as "path body" in requests, notices reach the list through
 * Figures.notice, and Site's warnings go through warnings::add. Figures supplies fixed server
 * figures that the heartbeat must carry. site registers each Site so that close stops them all,
 * and await polls a condition for 5 seconds.
 */
package dev.dormevo.golem.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiteTest {
    record Reply(int status, String json) {}

    /**
     * All sites of one test share this folder, which is how a second Site sees the same instance
     * id.
     */
    @TempDir Path folder;
    private HttpServer server;
    /** "path body" of every request the test site got. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> notices = new CopyOnWriteArrayList<>();
    private final List<String> warnings = new CopyOnWriteArrayList<>();
    private final List<Site> sites = new ArrayList<>();

    @AfterEach
    void close() {
        sites.forEach(Site::stop);
        // server is null when a test has already stopped it.
        if (server != null) server.stop(0);
    }

    @Test
    void blankKeySendsNothing() throws Exception {
        String url = serve(path -> new Reply(200, "{}"));
        // A key of only whitespace counts as no key: the state becomes NO_KEY and no request goes
        // out within 300 ms.
        Site site = site(" ", url, null);
        site.start();
        site.runAsync(() -> site.post("/punishments", new JsonObject()));
        Thread.sleep(300);
        assertEquals(Site.State.NO_KEY, site.state());
        assertTrue(requests.isEmpty(), requests.toString());
        // The instance id is kept in the folder, so a new Site with another key gets the same id.
        assertEquals(site.instanceId(), site("k", url, null).instanceId(), "the id survives a restart");
    }

    @Test
    void heartbeatCarriesFiguresAndRefusalLocks() throws Exception {
        // A 403 with code refused locks the site and forwards one error notice with the server's
        // message.
        Site site = site("KEY-1", serve(path -> new Reply(403, "{\"code\":\"refused\",\"message\":\"Ключ не принят\"}")), null);
        site.start();
        await(() -> site.state() == Site.State.LOCKED);
        // The first request after start is the heartbeat.
        JsonObject beat = body(requests.get(0), "/heartbeat");
        assertEquals("KEY-1", beat.get("key").getAsString());
        assertEquals(site.instanceId(), beat.get("instanceId").getAsString());
        assertEquals("1.2.3", beat.get("plugin").getAsString());
        assertEquals(25565, beat.get("port").getAsInt());
        assertEquals("Привет", beat.get("motd").getAsString());
        assertEquals("2.0", beat.get("packetEvents").getAsString());
        assertEquals(7, beat.get("online").getAsInt());
        assertEquals(9, beat.get("peak").getAsInt());
        assertEquals(19.5, beat.get("tps").getAsDouble());
        // The judge object is the JSON that judgeSignal returns.
        assertEquals("off", beat.getAsJsonObject("judge").get("mode").getAsString());
        assertEquals(List.of("error refused Ключ не принят"), notices);
    }

    @Test
    void tokenIsTakenOnlyWithAValidSignature() throws Exception {
        // The token's UTF-8 bytes are signed with the licence key and sent Base64-encoded as
        // tokenSignature.
        KeyPair licence = ed25519();
        String token = "tok-42";
        var sign = Signature.getInstance("Ed25519");
        sign.initSign(licence.getPrivate());
        sign.update(token.getBytes(StandardCharsets.UTF_8));
        var answer = new JsonObject();
        answer.addProperty("judgeUrl", "http://127.0.0.1:1/");
        answer.addProperty("serverId", "srv-1");
        answer.addProperty("policy", "restrict");
        answer.addProperty("token", token);
        answer.addProperty("tokenSignature", Base64.getEncoder().encodeToString(sign.sign()));
        answer.add("notices", JsonParser.parseString("[{\"level\":\"info\",\"code\":\"hi\",\"text\":\"Здравствуйте\"}]"));
        String url = serve(path -> new Reply(200, answer.toString()));

        // All three sites use the same URL: the right public key, an unrelated key, and no key.
        Site good = site("k", url, licence.getPublic());
        Site forged = site("k", url, ed25519().getPublic());
        Site keyless = site("k", url, null);
        for (Site site : sites) site.start();
        await(() -> sites.stream().allMatch(site -> site.state() == Site.State.ACTIVE));
        assertEquals("http://127.0.0.1:1/", good.judgeUrl());
        assertEquals(token, good.tokenText());
        // Sites whose signature check does not pass still become ACTIVE and take the serverId and
        // policy, but the judge URL and token are dropped.
        for (Site site : List.of(forged, keyless)) {
            assertNull(site.judgeUrl());
            assertNull(site.tokenText());
            assertEquals("srv-1", site.serverId());
            assertEquals("restrict", site.policy());
        }
        // Three notices: each of the three sites forwards the one notice in the answer.
        await(() -> notices.size() == 3);
        assertEquals("info hi Здравствуйте", notices.get(0));
    }

    @Test
    void postAnswersOn200AndNullOtherwise() throws Exception {
        // /ok gets 200 and every other path gets 403.
        String url = serve(path -> path.equals("/ok") ? new Reply(200, "{\"done\":[\"a1\"]}")
                : new Reply(403, "{\"message\":\"нет\"}"));
        Site site = site("KEY-2", url, null);
        var body = new JsonObject();
        body.addProperty("share", true);
        // On 200, post returns the parsed reply; the sent body also gains the site's key.
        JsonObject answer = site.post("/ok", body);
        assertEquals("a1", answer.getAsJsonArray("done").get(0).getAsString());
        JsonObject sent = body(requests.get(0), "/ok");
        assertEquals("KEY-2", sent.get("key").getAsString());
        assertTrue(sent.get("share").getAsBoolean());
        assertNull(site.post("/no", body));
        // With the server gone the connection fails; both posts give null and only the first
        // warns.
        server.stop(0);
        server = null;
        assertNull(site.post("/ok", body));
        assertNull(site.post("/ok", body));
        assertEquals(1, warnings.size(), "a failed connection warns once: " + warnings);
    }

    private Site site(String key, String url, PublicKey licenseKey) {
        Site site = new Site(folder, key, url, licenseKey, new Figures(), warnings::add);
        sites.add(site);
        return site;
    }

    private String serve(Function<String, Reply> replies) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context receives every path, so one handler serves the heartbeat and posts
        // alike.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read before the reply is chosen, so a request is logged even when its
            // reply fails.
            requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Reply reply = replies.apply(path);
            byte[] bytes = reply.json().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply.status(), bytes.length);
            try (var out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The URL ends in a slash and the logged paths start with one, such as "/heartbeat".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static JsonObject body(String request, String path) {
        assertTrue(request.startsWith(path + " "), request);
        return JsonParser.parseString(request.substring(path.length() + 1)).getAsJsonObject();
    }

    private static KeyPair ed25519() throws Exception {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The sleep sits in the loop's update part, so the condition is checked once before the
        // first wait.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    private final class Figures implements Site.Host {
        @Override public String pluginVersion() { return "1.2.3"; }
        @Override public int port() { return 25565; }
        @Override public String motd() { return "Привет"; }
        @Override public String software() { return "Paper"; }
        @Override public String minecraft() { return "1.21.4"; }
        @Override public String packetEventsVersion() { return "2.0"; }
        @Override public int online() { return 7; }
        /**
         * The heartbeat's peak field comes from takePeak.
         */
        @Override public int takePeak() { return 9; }
        @Override public double tps() { return 19.5; }
        @Override public double mspt() { return 12.0; }

        @Override
        public JsonObject judgeSignal() {
            var signal = new JsonObject();
            signal.addProperty("mode", "off");
            return signal;
        }

        @Override
        public void notice(String level, String code, String text) {
            notices.add(level + " " + code + " " + text);
        }
    }
}
