/*
 * Batches the queued events of every registered and recently closed link on one daemon thread that
 * ticks every 50 ms, gzips the batch and POSTs it to the endpoint's v1/batch path, then checks,
 * parses and dispatches the answer to the sink. Flushes come once a second, or sooner when 512 KiB
 * is pending. They run only while the endpoint supplier returns a value, and a keepalive batch
 * still goes out when links exist but nothing is queued. A failed exchange or unreadable answer
 * restarts the streams it carried and backs off with jitter. Capabilities learned from each answer
 * drive the wants methods, and stop ends the ticking.
 */
package dev.dormevo.golem.judge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

/**
 * Reporting to the cloud judge: batches the pending events of every link,
 * sends them, and hands the judge's findings to the sink.
 */
public final class JudgeService {

    /**
     * Where and how batches are sent: a null verdictKey skips the signature check of answers, and
     * a null serverId accepts an answer naming any server.
     */
    public record Endpoint(URI base, String token, String serverId,
                PublicKey verdictKey) {}

    /**
     * Backoff bases indexed by failures in a row; from the fifth failure on, the last entry (30 s)
     * keeps being used.
     */
    private static final long[] BACKOFF_MILLIS = {1_000, 2_000, 5_000, 10_000, 30_000};
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    static final int FLUSH_MILLIS = 1000;
    /** Floor between two flushes, even when enough bytes are pending. */
    static final int MIN_FLUSH_MILLIS = 250;
    /** Pending bytes that trigger a flush before the regular interval. */
    static final int EARLY_FLUSH_BYTES = 512 * 1024;
    /** Interval of a batch at quiet times, to keep the judge's answers current. */
    static final int KEEPALIVE_MILLIS = 30_000;
    /**
     * 8 MiB (8 << 20); larger answer bodies are rejected, and the same figure caps the payload
     * length read in verified.
     */
    private static final int MAX_ANSWER_BYTES = 8 << 20;

    /** Identifies this plugin instance in every batch. */
    private static final UUID INSTANCE = UUID.randomUUID();

    /**
     * Read anew on every flush, so a changed endpoint takes effect without a restart; a null
     * result pauses sending and makes wantsFightLines false.
     */
    private final Supplier<Endpoint> endpoint;
    private final Answers.Sink sink;
    private final Consumer<String> problems;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * A single thread runs every tick, flush and failed call, which is why seq, nextFlush,
     * lastFlush and resumeAt need no volatile or lock.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DormeVo Lite judge");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by each link's sessionId; pendingBytes and the early-flush check look only at these
     * open links, not at retired ones.
     */
    private final Map<Long, Link> links = new ConcurrentHashMap<>();
    /** Closed links still waiting for their final bytes to be sent. */
    private final List<Link> retired = new CopyOnWriteArrayList<>();

    private volatile boolean training;
    /**
     * Overwritten from every readable answer in read; volatile because other threads query it
     * through the wants methods.
     */
    private volatile int capabilities;
    private volatile boolean capabilitiesKnown;

    private long seq;
    private long nextFlush;
    private long lastFlush;
    private long resumeAt;

    private volatile boolean stopped;
    private volatile int failures;
    private volatile long failedBatches;
    private volatile long batches;
    private volatile long bytesSent;
    private volatile long roundTripMillis;
    private volatile long lastAnswer;
    private volatile String lastProblem;
    private volatile boolean paused;

    public JudgeService(Supplier<Endpoint> endpoint, Answers.Sink sink,
                 Consumer<String> problems) {
        this.endpoint = endpoint;
        this.sink = sink;
        this.problems = problems;
        // Scheduling starts here, so the fields above must already be set; nextFlush starts at 0,
        // making the first tick flush at once if an endpoint exists.
        executor.scheduleWithFixedDelay(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    public void training(boolean enabled) {
        this.training = enabled;
    }

    public void register(Link link) {
        links.put(link.sessionId, link);
    }

    public void retire(Link link) {
        // Closing under the link's lock keeps it from changing while a flush is draining it.
        synchronized (link) {
            link.close();
        }
        links.remove(link.sessionId);
        // The link stays here until a successful exchange carries its close, or a failed one drops
        // it, so its last events are not lost.
        retired.add(link);
    }

    /** Whether fight lines are worth sending: only once the judge has said it
     *  takes them, and only while an endpoint is configured. */
    public boolean wantsFightLines() {
        return capabilitiesKnown && (capabilities & 1) != 0
                && endpoint.get() != null;
    }

    public boolean wantsTrainingInfo() {
        // Unlike wantsFightLines this does not require capabilitiesKnown; before the first answer
        // capabilities is 0, so the bit test fails anyway.
        return training && (capabilities & 0x10) != 0;
    }

    public boolean capabilitiesKnown() {
        return capabilitiesKnown;
    }

    public void stop() {
        stopped = true;
        executor.shutdownNow();
    }

    public int failuresInRow() {
        return failures;
    }

    public long failedBatches() {
        return failedBatches;
    }

    public long batches() {
        return batches;
    }

    public long bytesSent() {
        return bytesSent;
    }

    public long roundTripMillis() {
        return roundTripMillis;
    }

    /** Seconds since the judge last answered, or -1 if it never has. */
    public long secondsSinceAnswer() {
        long at = lastAnswer;
        // lastAnswer holds wall-clock millis and 0 until the first answer, hence the -1 case.
        return at == 0 ? -1 : (System.currentTimeMillis() - at) / 1000;
    }

    public String lastProblem() {
        return lastProblem;
    }

    public boolean paused() {
        return paused;
    }

    private int pendingBytes() {
        int total = 0;
        for (Link link : links.values()) {
            // Each link is locked separately, so the total is a snapshot that may be stale by the
            // time it is compared.
            synchronized (link) {
                total += link.pendingBytes();
            }
        }
        return total;
    }

    private void tick() {
        if (stopped) {
            return;
        }
        long now = System.currentTimeMillis();
        // Set by failed to hold off every flush, regular or early, until the jittered backoff has
        // passed.
        if (now < resumeAt) {
            return;
        }
        // The && binds tighter than ||: an early flush needs both 250 ms since the last one and
        // 512 KiB pending; e.g. 600 KiB pending 300 ms after a flush triggers it, 200 ms after
        // does not.
        if (now >= nextFlush
                || now - lastFlush >= MIN_FLUSH_MILLIS && pendingBytes() >= EARLY_FLUSH_BYTES) {
            // Timings are set before flushing, so a flush that throws still waits a full interval.
            nextFlush = now + FLUSH_MILLIS;
            lastFlush = now;
            try {
                flush(now);
            } catch (RuntimeException ex) {
                problems.accept("\u043e\u0448\u0438\u0431\u043a\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u0441\u0443\u0434\u044c\u0435: " + ex);
            }
        }
    }

    private void flush(long now) {
        Endpoint target = endpoint.get();
        if (target == null) {
            return;
        }
        List<Link> all = new ArrayList<>(links.values());
        // A link can briefly be both open and retired, so duplicates are skipped to avoid draining
        // it twice.
        for (Link link : retired) {
            if (!all.contains(link)) {
                all.add(link);
            }
        }
        // Bit 62 of the rules value drained into every session is set only while training is
        // enabled.
        long ruleMask = training ? 1L << 62 : 0;

        WireOut sessions = new WireOut(4096);
        Map<Long, Link> sent = new HashMap<>();
        for (Link link : all) {
            // The 4 MiB cap is checked before each drain, so one link's events can push the batch
            // past it; undrained links keep their events for the next flush.
            if (sessions.size() > 4_194_304) {
                break;
            }
            synchronized (link) {
                if (!link.pending()) {
                    continue;
                }
                link.drainInto(sessions, ruleMask);
            }
            // Only drained links are recorded, so sent.size() matches the session count written
            // into the header.
            sent.put(link.sessionId, link);
        }
        // Keepalive: with nothing to send, a batch still goes out while the
        // capabilities are unknown, and otherwise once per keepalive interval.
        if (sent.isEmpty()) {
            if (links.isEmpty()
                    || capabilitiesKnown && now - lastAnswer < KEEPALIVE_MILLIS) {
                return;
            }
        }

        long batchSeq = ++seq;
        byte[] batch = batch(batchSeq, now, sent.size(), sessions);
        long start = System.nanoTime();
        final byte[] answer;
        try {
            answer = exchange(target, batchSeq, batch);
        } catch (IOException | RuntimeException ex) {
            // Some exceptions carry no message, so the class name stands in for the problem text.
            failed(sent, ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            return;
        }
        roundTripMillis = (System.nanoTime() - start) / 1_000_000;
        lastAnswer = System.currentTimeMillis();
        // A successful exchange clears the streak and the pause before the answer is parsed; a
        // parse failure below still counts through failed, starting again from the 1 s base.
        failures = 0;
        paused = false;
        batches++;
        bytesSent += batch.length;

        try {
            read(batchSeq, answer, sent);
        } catch (WireException bad) {
            failed(sent, "\u043e\u0442\u0432\u0435\u0442 \u0441\u0443\u0434\u044c\u0438 \u043d\u0435 \u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f: " + bad.getMessage());
            return;
        }
        for (Link link : sent.values()) {
            // A closed link in this batch had its close delivered, so it no longer needs to be
            // retried.
            if (link.closed()) {
                retired.remove(link);
            }
        }
    }

    /** Puts the batch header in front of the drained session bytes. */
    static byte[] batch(long seq, long now, int sessionCount, WireOut sessions) {
        // Header first, then the session bytes copied as one run; the 64 spare bytes roughly cover
        // the header.
        WireOut batch = new WireOut(sessions.size() + 64);
        batch.writeBytes(Protocol.BATCH_MAGIC, 0, Protocol.BATCH_MAGIC.length);
        batch.writeVarInt(1);
        batch.writeVarLong(seq);
        batch.writeVarLong(now);
        batch.writeString(INSTANCE.toString());
        batch.writeVarInt(sessionCount);
        batch.writeBytes(sessions.array(), 0, sessions.size());
        return batch.toByteArray();
    }

    private void failed(Map<Long, Link> sent, String problem) {
        failedBatches++;
        lastProblem = problem;
        // Example: on the first failure failures is 0, base is 1000, and resumeAt lands 500 to
        // 1000 ms from now; from the fifth failure on it lands 15 to 30 s from now.
        long base = BACKOFF_MILLIS[Math.min(failures, BACKOFF_MILLIS.length - 1)];
        resumeAt = System.currentTimeMillis()
                + base / 2
                + ThreadLocalRandom.current().nextLong(base - base / 2 + 1);
        failures++;
        // The judge may not have these sessions' events: each open one starts
        // over with a fresh stream.
        for (Link link : sent.values()) {
            // A closed link cannot be restarted into a new stream, so it is dropped rather than
            // resent.
            if (link.closed()) {
                retired.remove(link);
            } else {
                synchronized (link) {
                    link.restart();
                }
            }
        }
        // Reported on the third failure in a row, then every sixtieth.
        if (failures == 3 || failures % 60 == 0) {
            problems.accept("\u043e\u0431\u043b\u0430\u0447\u043d\u044b\u0439 \u0441\u0443\u0434\u044c\u044f Golem \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442 (" + problem + ")");
        }
    }

    /** Parses a v1 judge answer and hands each session's findings to the sink. */
    void read(long batchSeq, byte[] answer, Map<Long, Link> sent) {
        WireIn in = new WireIn(answer);
        for (byte expected : Protocol.ANSWER_MAGIC) {
            if ((byte) in.readByte() != expected) {
                throw new WireException("not a judge answer");
            }
        }
        // verified already checked the magic and server id; this pass checks version and sequence
        // too and reads the capabilities and sessions.
        int version = in.readVarInt();
        if (version != 1) {
            throw new WireException("answer version " + version);
        }
        long answerSeq = in.readVarLong();
        if (answerSeq != batchSeq) {
            throw new WireException("answer to batch " + answerSeq + ", not " + batchSeq);
        }
        in.readString(); // server id
        capabilities = in.readVarInt();
        capabilitiesKnown = true;
        int count = in.readCount(4096);
        for (int i = 0; i < count; i++) {
            long sessionId = in.readVarLong();
            int status = in.readByte();
            int resultCount = in.readCount(65536);
            // The block is always consumed, even for skipped sessions, so the reader stays aligned
            // with the next session entry.
            WireIn block = in.readBlock(1048576);
            Link link = sent.get(sessionId);
            if (link == null || link.closed()) {
                continue; // not sent in this batch, or closed meanwhile
            }
            if (status != 0) {
                // The judge did not accept this session's stream: start it over.
                synchronized (link) {
                    // Restarting drops whatever was queued since the drain and marks the stream
                    // fresh for the next flush.
                    link.restart();
                }
            }
            if (resultCount > 0) {
                try {
                    Answers.read(link, block, resultCount, sink);
                } catch (WireException bad) {
                    // Per session: a damaged block does not stop the other sessions.
                    problems.accept("\u043d\u0430\u0445\u043e\u0434\u043a\u0438 \u0441\u0443\u0434\u044c\u0438 \u043d\u0435 \u0447\u0438\u0442\u0430\u044e\u0442\u0441\u044f: " + bad.getMessage());
                }
            }
        }
    }

    private byte[] exchange(Endpoint target, long batchSeq, byte[] batch) throws IOException {
        String base = target.base().toString();
        // A trailing slash is added only when missing, so a base path ending in api or api/ both
        // become api/v1/batch.
        URI uri = URI.create((base.endsWith("/") ? base : base + "/") + "v1/batch");
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/octet-stream")
                .header("Content-Encoding", "gzip")
                .header("X-DormeVo-Seq", Long.toString(batchSeq))
                .header("Authorization", "DormeVo " + target.token())
                .POST(HttpRequest.BodyPublishers.ofByteArray(gzip(batch)))
                .build();

        // Only a 403 with an `over_limit` body pauses; any other 401 or 403
        // is a rejected license.
        HttpResponse<byte[]> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException ex) {
            // The interrupt flag is restored, and the IOException sends the interruption down the
            // same failure path as a network error; stop's shutdownNow can cause this.
            Thread.currentThread().interrupt();
            throw new IOException("\u043f\u0440\u0435\u0440\u0432\u0430\u043d\u043e");
        }
        int status = response.statusCode();
        byte[] body = response.body();
        if (status == 403 && body != null
                && new String(body, StandardCharsets.UTF_8)
                        .contains("over_limit")) {
            paused = true;
            throw new IOException("\u043e\u0431\u043b\u0430\u0447\u043d\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0430 \u043f\u0430\u0443\u0437\u0435: \u043e\u043d\u043b\u0430\u0439\u043d \u0432\u044b\u0448\u0435 \u0442\u0430\u0440\u0438\u0444\u0430");
        }
        if (status == 401 || status == 403) {
            throw new IOException("\u0441\u0443\u0434\u044c\u044f \u043d\u0435 \u043f\u0440\u0438\u043d\u044f\u043b \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u044e (" + status + ")");
        }
        // Redirects are never followed, so any 3xx also ends up here as a failure.
        if (status != 200) {
            throw new IOException("\u0441\u0443\u0434\u044c\u044f \u043e\u0442\u0432\u0435\u0442\u0438\u043b " + status);
        }
        if (body == null || body.length > MAX_ANSWER_BYTES) {
            throw new IOException("\u043e\u0442\u0432\u0435\u0442 \u0441\u0443\u0434\u044c\u0438 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u043e\u0439");
        }
        // The returned payload is the unwrapped inner answer, not the raw body.
        return verified(target, batchSeq, body);
    }

    /**
     * Unwraps the answer payload, checks its signature when a verdict key is
     * set, and checks that it is meant for this server.
     */
    static byte[] verified(Endpoint target, long batchSeq, byte[] body) throws IOException {
        byte[] payload;
        byte[] signature;
        try {
            WireIn in = new WireIn(body);
            // The body is a length-prefixed payload followed by a length-prefixed signature of at
            // most 256 bytes; any read error becomes an IOException so the caller handles it as a
            // failed exchange.
            payload = in.readBytes(in.readCount(MAX_ANSWER_BYTES));
            signature = in.readBytes(in.readCount(256));
        } catch (RuntimeException malformed) {
            throw new IOException("\u043e\u0442\u0432\u0435\u0442 \u0441\u0443\u0434\u044c\u0438 \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d");
        }
        if (target.verdictKey() != null) {
            // The signed message is built from the server id, batch sequence and hex SHA-256 of
            // the payload, then encoded as US-ASCII.
            String message = Protocol.verdictMessage(target.serverId(), batchSeq, sha256(payload));
            if (!verifyEd25519(target.verdictKey(), signature,
                    message.getBytes(StandardCharsets.US_ASCII))) {
                throw new IOException("\u043f\u043e\u0434\u043f\u0438\u0441\u044c \u043e\u0442\u0432\u0435\u0442\u0430 \u0441\u0443\u0434\u044c\u0438 \u043d\u0435 \u0441\u0445\u043e\u0434\u0438\u0442\u0441\u044f");
            }
        }
        try {
            WireIn answer = new WireIn(payload);
            for (byte expected : Protocol.ANSWER_MAGIC) {
                if ((byte) answer.readByte() != expected) {
                    throw new IOException("\u043e\u0442\u0432\u0435\u0442 \u0441\u0443\u0434\u044c\u0438 \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d");
                }
            }
            // Version and sequence are skipped here; read checks them against the batch.
            answer.readVarInt();
            answer.readVarLong();
            String serverId = answer.readString();
            if (target.serverId() != null && !target.serverId().equals(serverId)) {
                throw new IOException("\u043e\u0442\u0432\u0435\u0442 \u0441\u0443\u0434\u044c\u0438 \u0434\u043b\u044f \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
            }
            return payload;
        } catch (RuntimeException malformed) {
            throw new IOException("\u043e\u0442\u0432\u0435\u0442 \u0441\u0443\u0434\u044c\u0438 \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d");
        }
    }

    /**
     * Any exception, such as a key of the wrong type or a malformed signature, is reported as a
     * mismatch rather than thrown.
     */
    static boolean verifyEd25519(PublicKey key, byte[] signature, byte[] message) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(message);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | RuntimeException failed) {
            return false;
        }
    }

    static String sha256(byte[] payload) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload);
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest) {
                // The mask after the shift drops sign extension, so byte -1 gives "ff" and byte 10
                // gives "0a"; forDigit yields lowercase hex, 64 characters in all.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                   .append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static byte[] gzip(byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length / 2 + 64);
        // Closing the gzip stream writes its trailer, which must happen before the bytes are
        // copied out.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(body);
        }
        return out.toByteArray();
    }
}
