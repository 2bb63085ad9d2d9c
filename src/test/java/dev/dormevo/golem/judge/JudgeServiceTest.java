package dev.dormevo.golem.judge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JudgeService against a judge served here on 127.0.0.1. */
class JudgeServiceTest {

    private static final String SERVER = "srv-1";
    /**
     * Fields seven to nine are coordinates: with the origin 96 64 -16 that the first test expects,
     * 100.5 − 96 = 4.5, 64 − 64 = 0 and −3.25 + 16 = 12.75, which the batch carries with three
     * decimals.
     */
    private static final String LINE = "T 1 2 3 4 5 100.5 64 -3.25 0";

    /** A batch as the judge got it; session -1 when it carries none. */
    record Batch(String seqHeader, String auth, byte[] magic, long seq, long session, int flags, byte[] events) {
    }

    /**
     * Every decoded request in arrival order, including batches that carry no session.
     */
    private final List<Batch> batches = new CopyOnWriteArrayList<>();
    private final List<String> sunk = new CopyOnWriteArrayList<>();
    private HttpServer judge;
    private JudgeService service;
    /** Signs answers when set; forge spoils the next signature once. */
    private volatile PrivateKey key;
    private volatile boolean forge;
    /**
     * When set, every batch gets a 403 with an over_limit body instead of an answer.
     */
    private volatile boolean overLimit;

    /**
     * Each callback appends one line, so tests can compare both the order and the values with list
     * equality; the first test expects exactly three lines, so the answer built below must not
     * reach huntHint or window.
     */
    private final Answers.Sink sink = new Answers.Sink() {
        public void verdict(Link link, Answers.Verdict v) {
            sunk.add("verdict " + v.score() + " " + v.windows() + " " + v.model());
        }

        public void huntHint(Link link) {
            sunk.add("hint");
        }

        public void window(Link link, double score) {
            sunk.add("window " + score);
        }

        public void checkpoint(Link link, int windows, double score) {
            sunk.add("checkpoint " + windows + " " + score);
        }

        public void ban(Link link, long requestId, boolean confirmed, String text) {
            sunk.add("ban " + requestId + " " + confirmed + " " + text);
        }
    };

    @BeforeEach
    void serve() throws IOException {
        // Port 0 lets the system pick a free port, which start reads back through getAddress.
        judge = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        judge.createContext("/v1/batch", exchange -> {
            // The request body is gzip; closing the exchange in the try ends the reply.
            try (exchange; InputStream zipped = new GZIPInputStream(exchange.getRequestBody())) {
                WireIn in = new WireIn(zipped.readAllBytes());
                // Apart from the magic and seq, the header values are read only to reach the
                // session count and are not checked.
                byte[] magic = in.readBytes(4);
                in.readVarInt();
                long seq = in.readVarLong();
                in.readVarLong();
                in.readString();
                long session = -1;
                int flags = 0;
                byte[] events = {};
                // Only the first session is decoded; its events length is read with 1 << 20 as the
                // bound passed to readCount.
                if (in.readVarInt() > 0) {
                    session = in.readVarLong();
                    in.readVarInt();
                    in.readVarLong();
                    flags = in.readVarInt();
                    events = in.readBytes(in.readCount(1 << 20));
                }
                Batch batch = new Batch(exchange.getRequestHeaders().getFirst("X-DormeVo-Seq"),
                        exchange.getRequestHeaders().getFirst("Authorization"), magic, seq, session, flags, events);
                batches.add(batch);
                byte[] reply = overLimit ? "{\"error\":\"over_limit\"}".getBytes(StandardCharsets.UTF_8) : answer(batch);
                exchange.sendResponseHeaders(overLimit ? 403 : 200, reply.length);
                exchange.getResponseBody().write(reply);
            } catch (GeneralSecurityException ex) {
                throw new IOException(ex);
            }
        });
        judge.start();
    }

    @AfterEach
    void stop() {
        // service stays null when a test fails before start.
        if (service != null) {
            service.stop();
        }
        judge.stop(0);
    }

    /**
     * The fight line and ban request are queued before register so that they ride in the first
     * batch with a session.
     */
    private Link start(PublicKey verdictKey) {
        URI base = URI.create("http://127.0.0.1:" + judge.getAddress().getPort());
        JudgeService.Endpoint endpoint = new JudgeService.Endpoint(base, "tok-1", SERVER, verdictKey);
        Link link = new Link(768, "p", null);
        link.fightLine(LINE, false);
        link.banRequest(7, 1000, "bans:", new byte[] {1, 2, 3});
        service = new JudgeService(() -> endpoint, sink, problem -> { });
        service.register(link);
        return link;
    }

    @Test
    void batchReachesJudgeAndAnswerReachesSink() throws Exception {
        Link link = start(null);
        // Fight lines are not wanted before an answer; the verdict in the reply turns this on, as
        // checked at the end of the test.
        assertFalse(service.wantsFightLines());
        // Three entries are the three findings of one answer.
        await(() -> sunk.size() >= 3);

        Batch batch = batches.stream().filter(b -> b.session() >= 0).findFirst().orElseThrow();
        assertArrayEquals(Protocol.BATCH_MAGIC, batch.magic());
        assertEquals(Long.toString(batch.seq()), batch.seqHeader());
        assertEquals("DormeVo tok-1", batch.auth());
        assertEquals(link.sessionId, batch.session());
        // The first batch of a session has flags 1; the signature test shows it set to 1 again on
        // the batch after a refused answer.
        assertEquals(1, batch.flags());
        WireIn events = new WireIn(batch.events());
        // Tag 8 is a fight line and tag 7 a ban request, decoded as ids 7 and 1000, a zero varint,
        // the text and the three-byte block.
        assertEquals(8, events.readByte());
        assertEquals("T 1 2 3 4 5 4.500 0.000 12.750 0", events.readString()); // origin 96 64 -16
        assertEquals(7, events.readByte());
        assertEquals(7, events.readVarLong());
        assertEquals(1000, events.readVarLong());
        assertEquals(0, events.readVarInt());
        assertEquals("bans:", events.readString());
        assertArrayEquals(new byte[] {1, 2, 3}, events.readBlock(16).readBytes(3));

        // The three string pairs give the verdict, zig-zag 6 gives checkpoint windows 3, and the
        // ban answer is request 9, confirmed, with text ok-9.
        assertEquals(List.of("verdict 0.97 12 m7", "checkpoint 3 0.8", "ban 9 true ok-9"), sunk);
        assertTrue(service.wantsFightLines());
    }

    @Test
    void signedAnswerIsTakenAndForgedOneRefused() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        key = pair.getPrivate();
        // With the public half in the endpoint, the service checks every answer's signature.
        Link link = start(pair.getPublic());
        await(() -> sunk.size() >= 3);
        assertEquals(0, service.failedBatches());

        sunk.clear();
        forge = true;
        // The line is fed under the link's monitor, the same lock Drain holds around drainInto.
        synchronized (link) {
            link.fightLine(LINE, false);
        }
        // The forged answer counts as a failed batch and none of its findings reach the sink.
        await(() -> service.failedBatches() == 1);
        assertTrue(sunk.isEmpty());
        // Lines fed until the batch after the refused one: the restart may drop those fed before it.
        await(() -> {
            synchronized (link) {
                link.fightLine(LINE, false);
            }
            return batches.size() >= 3;
        });
        assertEquals(List.of(1, 0, 1), batches.subList(0, 3).stream().map(Batch::flags).toList());
    }

    @Test
    void overLimitPauses() throws Exception {
        // Set before start, so the very first batch gets the 403; the service must pause and count
        // exactly one failure.
        overLimit = true;
        start(null);
        await(() -> service.paused() && service.failedBatches() == 1);
    }

    /** A v1 answer to the batch in its envelope, with three findings for its session. */
    private byte[] answer(Batch batch) throws GeneralSecurityException {
        // The first finding's string pairs score, windows and model become the verdict line
        // "verdict 0.97 12 m7".
        WireOut findings = new WireOut(0)
                .writeByte(1).writeString("dev.dormevo.check.combat.Heuristics").writeString("Golem AI: aim")
                .writeString("d").writeString(null);
        dbl(findings, 2.0).writeVarInt(5);
        dbl(findings, 1.0).writeString(null)
                .writeVarInt(3).writeString("score").writeString("0.97").writeString("windows").writeString("12")
                .writeString("model").writeString("m7")
                .writeVarInt(0).writeString(null);
        // Journal checkpoint (windows 3 as zig-zag 6, score 0.8), then a ban answer.
        dbl(findings.writeByte(3).writeVarInt(16).writeVarLong(6), 0.8);
        // Tag 9: request id 9, byte 1 for confirmed, then the text.
        findings.writeByte(9).writeVarLong(9).writeByte(1).writeString("ok-9");

        // The answer echoes the batch seq and the server id; the signed message below covers the
        // same two values.
        WireOut payload = new WireOut(0).writeBytes(Protocol.ANSWER_MAGIC, 0, 4).writeVarInt(1)
                .writeVarLong(batch.seq()).writeString(SERVER).writeVarInt(1);
        if (batch.session() < 0) {
            payload.writeVarInt(0);
        } else {
            // One session entry: its id, a zero byte, a count of 3 findings, then the findings as
            // a length-prefixed block; findings.size() limits the block to the bytes actually
            // written.
            payload.writeVarInt(1).writeVarLong(batch.session()).writeByte(0).writeVarInt(3)
                    .writeBlock(findings.array(), 0, findings.size());
        }
        byte[] body = payload.toByteArray();
        byte[] signature = {};
        if (key != null) {
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(key);
            // A forged answer carries the signature meant for another batch.
            long signedSeq = forge ? batch.seq() + 1 : batch.seq();
            // Reset at once so that only one answer is forged.
            forge = false;
            // The signature covers the server id, the seq and the SHA-256 of the body, so a wrong
            // seq fails verification even though the body is genuine.
            signer.update(Protocol.verdictMessage(SERVER, signedSeq, JudgeService.sha256(body))
                    .getBytes(StandardCharsets.US_ASCII));
            signature = signer.sign();
        }
        // The envelope is the body block followed by the signature block, which is empty when no
        // key is set.
        return new WireOut(0).writeBlock(body, 0, body.length)
                .writeBlock(signature, 0, signature.length).toByteArray();
    }

    private static WireOut dbl(WireOut out, double value) {
        // ByteBuffer is big-endian by default, so this writes the 8 IEEE 754 bytes with the most
        // significant byte first.
        return out.writeBytes(ByteBuffer.allocate(8).putDouble(value).array(), 0, 8);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // 10-second deadline in nanoseconds, checked every 20 ms; the assertion fails the test
        // once it passes.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
