package dev.dormevo.golem.site;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The licence site: a heartbeat at start and every minute, and the JSON posts of the outbox.
 *
 * <p>Every request is a JSON POST carrying {@code "key"} (the licence key). The heartbeat goes to
 * {@code <site>/heartbeat} with {@code instanceId, plugin, port, motd, software, minecraft,
 * packetEvents, online, peak, tps, mspt} and {@code judge} (the host's judge signal). A 200 answer
 * may carry {@code judgeUrl, serverId, policy, token, tokenSignature} (Base64 Ed25519 signature of
 * the token's UTF-8 bytes by the licence key) and {@code notices: [{level, code, text}]}; each
 * answer replaces the previous one. The judge's address and the token are taken only together and
 * only when the signature verifies. A 401/403 answer carries {@code code} and {@code message}.
 */
public final class Site {

    /** The service's own address, used when {@code advanced.site-url} is empty. */
    public static final String SERVICE_URL = "https://golem.dormevo.dev/api";
    private static final long HEARTBEAT_SECONDS = 60;
    private static final String INSTANCE_FILE = "instance-id";

    public enum State {
        /** No licence key: nothing is sent. */
        NO_KEY,
        /** A key, but no answer from the site yet. */
        WAITING,
        /** The last heartbeat was answered. */
        ACTIVE,
        /** The site refused the key; no more heartbeats from this Site. */
        LOCKED
    }

    /** What the heartbeat reports about the server, and where the site's notices go. */
    public interface Host {
        String pluginVersion();
        int port();
        String motd();
        String software();
        String minecraft();
        String packetEventsVersion();
        int online();
        /** The peak of online players since the last call. */
        int takePeak();
        double tps();
        double mspt();
        JsonObject judgeSignal();
        void notice(String level, String code, String text);
    }

    /** What the last 200 answer gave; judgeUrl and token are both null unless the token verified. */
    private record Grant(String judgeUrl, String token, String serverId, String policy) {}

    private final String key;
    private final String base;
    private final PublicKey licenseKey;
    private final Host host;
    private final Consumer<String> warnings;
    private final String instanceId;
    /**
     * Redirects are not followed, so a 3xx answer counts as a failure like any other non-200.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * One daemon thread runs the heartbeat and runAsync tasks one at a time, and it does not keep
     * the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Golem site");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Written on the site thread and read from any other thread.
     */
    private volatile State state;
    /**
     * The grant is replaced as a whole and never modified, so one Grant's fields always come from
     * the same answer.
     */
    private volatile Grant grant = new Grant(null, null, null, null);
    /** A failure was reported; the next ones stay quiet until a 200. */
    private volatile boolean warned;

    public Site(Path folder, String key, String siteUrl, PublicKey licenseKey, Host host,
            Consumer<String> warnings) {
        // A null key counts as empty. That means NO_KEY, and no request is ever sent.
        this.key = key == null ? "" : key.trim();
        String url = siteUrl == null || siteUrl.isBlank() ? SERVICE_URL : siteUrl.trim();
        // One trailing slash is dropped so that paths such as /heartbeat join without a double
        // slash.
        this.base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.licenseKey = licenseKey;
        this.host = host;
        this.warnings = warnings;
        this.state = this.key.isEmpty() ? State.NO_KEY : State.WAITING;
        this.instanceId = instanceId(folder, warnings);
    }

    public void start() {
        // The first heartbeat goes out at once. Each later one is scheduled by the one before it.
        if (state != State.NO_KEY) later(this::heartbeat, 0);
    }

    public void stop() {
        // This interrupts a request in progress, after which heartbeat returns without
        // rescheduling. Tasks scheduled later are rejected and dropped.
        executor.shutdownNow();
    }

    public State state() { return state; }
    public String judgeUrl() { return grant.judgeUrl(); }
    public String tokenText() { return grant.token(); }
    public String serverId() { return grant.serverId(); }
    public String policy() { return grant.policy(); }
    public String instanceId() { return instanceId; }

    /** Runs the task on the site's thread; after {@link #stop()} it is dropped. */
    public void runAsync(Runnable task) {
        later(task, 0);
    }

    /** A JSON POST to the site's address plus {@code path}, on the calling thread: the answer on 200, else null. */
    public JsonObject post(String path, JsonObject body) {
        // Without a key nothing is sent.
        if (key.isEmpty()) return null;
        try {
            var response = send(path, body);
            if (response.statusCode() != 200) return null;
            // Any 200 ends a run of failures, so the next failure is reported again.
            warned = false;
            // A 200 whose body is not a JSON object also gives null.
            return object(response.body());
        } catch (InterruptedException stopped) {
            // Restores the interrupt flag for the caller. The result is null.
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException failed) {
            problem(failed.toString());
        }
        return null;
    }

    private void heartbeat() {
        try {
            beat();
        } catch (InterruptedException stopped) {
            // An interrupt means stop() was called, so no next heartbeat is scheduled.
            return;
        } catch (IOException | RuntimeException failed) {
            problem(failed.toString());
        }
        // The heartbeat is rescheduled after failures too, so an unreachable site is retried every
        // minute. Only LOCKED ends the loop.
        if (state != State.LOCKED) later(this::heartbeat, HEARTBEAT_SECONDS);
    }

    private void beat() throws IOException, InterruptedException {
        var body = new JsonObject();
        body.addProperty("instanceId", instanceId);
        body.addProperty("plugin", host.pluginVersion());
        body.addProperty("port", host.port());
        body.addProperty("motd", host.motd());
        body.addProperty("software", host.software());
        body.addProperty("minecraft", host.minecraft());
        body.addProperty("packetEvents", host.packetEventsVersion());
        body.addProperty("online", host.online());
        // The host resets the peak on this call, so each heartbeat reports the peak since the
        // previous one.
        body.addProperty("peak", host.takePeak());
        // NaN or infinite values are sent as 0.
        body.addProperty("tps", finite(host.tps()));
        body.addProperty("mspt", finite(host.mspt()));
        body.add("judge", host.judgeSignal());
        var response = send("/heartbeat", body);
        int status = response.statusCode();
        // The body is parsed before the status check because refusals also carry code and message.
        // It is null when not a JSON object.
        JsonObject answer = object(response.body());
        if (status == 401 || status == 403) {
            // A refusal is final for this Site: the grant is cleared and no more heartbeats are
            // scheduled.
            state = State.LOCKED;
            grant = new Grant(null, null, null, null);
            String message = text(answer, "message");
            host.notice("error", text(answer, "code"),
                message != null ? message : "Сайт отклонил ключ лицензии (HTTP " + status + ").");
            return;
        }
        if (status != 200 || answer == null) {
            problem("HTTP " + status);
            return;
        }
        warned = false;
        String token = text(answer, "token");
        // The judge address and token are kept only when the signature verifies. Server id and
        // policy are taken either way.
        boolean signed = verified(token, text(answer, "tokenSignature"));
        grant = new Grant(signed ? text(answer, "judgeUrl") : null, signed ? token : null,
                text(answer, "serverId"), text(answer, "policy"));
        // The state becomes ACTIVE even when the token did not verify.
        state = State.ACTIVE;
        // Elements that are not objects are skipped, and a missing level counts as info.
        if (answer.get("notices") instanceof JsonArray notices) {
            for (JsonElement element : notices) {
                if (!(element instanceof JsonObject notice)) continue;
                String level = text(notice, "level");
                host.notice(level == null ? "info" : level, text(notice, "code"), text(notice, "text"));
            }
        }
    }

    private HttpResponse<String> send(String path, JsonObject body) throws IOException, InterruptedException {
        var sent = new JsonObject();
        // The key is added first, then the body's fields are copied in.
        sent.addProperty("key", key);
        body.entrySet().forEach(field -> sent.add(field.getKey(), field.getValue()));
        var request = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(sent.toString(), StandardCharsets.UTF_8))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /** The token counts only with a valid Ed25519 signature by the licence key from the jar. */
    private boolean verified(String token, String signature) {
        // A missing token, signature or public key means not verified.
        if (licenseKey == null || token == null || signature == null) return false;
        try {
            var check = Signature.getInstance("Ed25519");
            check.initVerify(licenseKey);
            check.update(token.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException bad) {
            return false;
        }
    }

    /** Warns once per run of failures. */
    private void problem(String reason) {
        if (warned) return;
        warned = true;
        warnings.accept("Сайт лицензий недоступен (" + base + "): " + reason);
    }

    private void later(Runnable task, long seconds) {
        try {
            executor.schedule(() -> {
                try {
                    task.run();
                } catch (RuntimeException failed) {
                    warnings.accept("Ошибка в задаче сайта: " + failed);
                }
            }, seconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException stopped) {
            // stop() was called: the task is dropped.
        }
    }

    /** Made once, then read from the data folder, so it survives restarts. */
    private static String instanceId(Path folder, Consumer<String> warnings) {
        Path file = folder.resolve(INSTANCE_FILE);
        try {
            // Parsing and reprinting the UUID keeps it in standard form. An unreadable or invalid
            // file is replaced.
            if (Files.isRegularFile(file)) return UUID.fromString(Files.readString(file).trim()).toString();
        } catch (IOException | IllegalArgumentException unreadable) {
            // A new one replaces it.
        }
        String id = UUID.randomUUID().toString();
        try {
            Files.createDirectories(folder);
            Files.writeString(file, id);
        } catch (IOException failed) {
            // If saving fails, the id still serves this run, but the next start makes a new one.
            warnings.accept("Не удалось сохранить " + INSTANCE_FILE + ": " + failed);
        }
        return id;
    }

    private static JsonObject object(String body) {
        try {
            // Arrays, primitives, JSON null and unparsable text all give null.
            return JsonParser.parseString(body) instanceof JsonObject object ? object : null;
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    private static String text(JsonObject object, String name) {
        // Only JSON string values count. Numbers, objects and missing fields give null.
        return object != null && object.get(name) instanceof JsonPrimitive value && value.isString()
                ? value.getAsString() : null;
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0;
    }
}
