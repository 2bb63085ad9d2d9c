/*
 * Runs the anti-cheat radar: Golem tracks each online player in a Session, samples inventory,
 * vehicle and reach into the packet Viewer every tick, and forwards fight lines to the
 * JudgeService (and to an optional trace file). Cloud verdicts feed Evidence into the player's
 * Dossier, and evaluate() turns the resulting percent into staff warnings or a ban request. The
 * request is answered through ban(), and only a confirmed answer runs the kick or ban command as
 * the console. start() must run before events arrive. Two async timers expire stale requests,
 * flush the outbox and save changed dossiers, and stop() saves everything synchronously.
 */
package dev.dormevo.golem;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.netty.channel.ChannelHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.dormevo.golem.capture.Capture;
import dev.dormevo.golem.capture.Viewer;
import dev.dormevo.golem.judge.Answers;
import dev.dormevo.golem.judge.JudgeService;
import dev.dormevo.golem.judge.Link;
import dev.dormevo.golem.site.Site;
import dev.dormevo.golem.verdict.Dossier;
import dev.dormevo.golem.verdict.Evidence;
import dev.dormevo.golem.verdict.Rules;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Радар Golem: строки боя уходят облачному судье, вердикты копятся
 * в досье, а наказание выдаётся только после подтверждения облака —
 * командой от имени консоли.
 */
final class Golem implements Viewer.Sink, Answers.Sink, Listener {

    /**
     * Permission nodes: ALERTS receives staff alerts, ADMIN also receives site notices, and BYPASS
     * marks a player's viewer as exempt during the once-per-second refresh in snapshot().
     */
    static final String ALERTS = "dormevo.golem.alerts";
    static final String ADMIN = "dormevo.golem.admin";
    static final String BYPASS = "dormevo.golem.bypass";

    /** Больше этого ждём ответа на бан — дальше запрос по новой. */
    private static final long BAN_REQUEST_MILLIS = 120_000;
    /** После отказа облака повторный запрос не раньше этого срока, если улик заметно не прибавилось. */
    private static final long RETRY_MILLIS = 120_000;
    /**
     * Staff hear about a refused ban for one session at most once per ten minutes; the log records
     * every refusal.
     */
    private static final long REFUSAL_NOTICE_MILLIS = 600_000;

    /**
     * Evidence percent thresholds that each produce one staff warning; evaluate() moves the
     * dossier mark to 50 and then to 80, one step per call.
     */
    private static final int[] WARN_STEPS = {50, 80};
    /** Оценка в тексте записи — с двумя и более знаками после точки; достаём регуляркой. */
    private static final Pattern SCORE = Pattern.compile("(\\d+\\.\\d{2,})");
    /**
     * Matches the number of fight windows inside a dossier entry's message; entryText() shows "?"
     * when it is absent.
     */
    private static final Pattern WINDOWS = Pattern.compile("окон боя (\\d+)");

    final GolemPlugin plugin;
    /**
     * Replaced as a whole by reload(); methods copy it into a local first so one call sees a
     * single settings object.
     */
    volatile Settings settings;
    volatile Messages messages;
    /**
     * Replaced by reload() when the key or URL changes; the outbox reads it through a supplier, so
     * it always uses the current site.
     */
    volatile Site site;
    final JudgeService judge;
    final Capture capture;
    private final Store store;
    private final Outbox outbox;
    private final LearnKey learnKey;
    /** Ключ подписи вердиктов облака; null — ключа нет в jar. */
    private final PublicKey verdictKey;
    /** Ключ лицензии для сайта; null — ключа нет в jar. */
    private final PublicKey licenseKey;

    /**
     * Live sessions keyed by player UUID; the entry is added in join() and removed in onQuit().
     */
    final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * UUIDs of staff who muted alerts; staff() skips them.
     */
    final Set<UUID> alertsOff = ConcurrentHashMap.newKeySet();
    /** Уведомления сайта со временем показа: вошедшему администратору — показать накопившиеся. */
    private final Map<String, Long> noticesShown = new ConcurrentHashMap<>();

    /**
     * Current player count and the highest count since the site last called takePeak(), which
     * resets the peak to the current count.
     */
    private final AtomicInteger online = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();

    private final String motd;
    private final int port;
    private final String packetEventsVersion;

    /**
     * Open trace writer or null; it is only replaced or closed inside synchronized methods, and
     * line() checks it again under the same lock.
     */
    private BufferedWriter trace;
    /**
     * Sids that already have an "S" header line in the current trace file; cleared whenever a new
     * file opens.
     */
    private final Set<Integer> traced = ConcurrentHashMap.newKeySet();

    /**
     * Keys come from a properties resource in the jar; a missing or malformed key becomes null.
     * The license key field must be set before newSite() runs, because newSite() reads it. The
     * outbox and judge get suppliers (site, endpoint) rather than values, so they pick up a site
     * swapped by reload().
     */
    Golem(GolemPlugin plugin, Settings settings, Messages messages) {
        this.plugin = plugin;
        this.settings = settings;
        this.messages = messages;
        var folder = plugin.getDataFolder().toPath();
        var keys = keys(plugin);
        var licenseKey = publicKey(keys.getProperty("license-key"));
        this.verdictKey = publicKey(keys.getProperty("verdict-key"));

        this.store = new Store(folder, plugin.getLogger());
        this.learnKey = LearnKey.load(folder);
        this.port = Bukkit.getPort();
        this.motd = PlainTextComponentSerializer.plainText().serialize(Bukkit.motd());
        var pe = Bukkit.getPluginManager().getPlugin("packetevents");
        this.packetEventsVersion = pe == null ? null : pe.getDescription().getVersion();

        this.licenseKey = licenseKey;
        this.site = newSite(settings);
        this.outbox = new Outbox(() -> site, this::networkHint);
        this.judge = new JudgeService(this::endpoint, this, msg -> plugin.getLogger().warning(msg));
        this.capture = new Capture(this, (context, problem) ->
            plugin.getLogger().log(Level.WARNING, "Golem: " + context, problem));
    }

    /**
     * Settings are applied first, so training mode and trace are ready before the listener sees
     * packets. Players already online, as after a plugin reload, get sessions here because no join
     * event will fire for them.
     */
    void start() {
        applySettings();
        PacketEvents.getAPI().getEventManager().registerListener(capture);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        for (var player : Bukkit.getOnlinePlayers()) join(player);
        online.set(Bukkit.getOnlinePlayers().size());
        site.start();
        // Housekeeping every 3 seconds (stale ban requests, outbox flush); changed dossiers are
        // saved every 5 minutes.
        Bukkit.getAsyncScheduler().runAtFixedRate(plugin, task -> housekeeping(), 3, 3, TimeUnit.SECONDS);
        Bukkit.getAsyncScheduler().runAtFixedRate(plugin, task -> saveAll(), 5, 5, TimeUnit.MINUTES);
        if (settings.key().isEmpty()) plugin.getLogger().warning(messages.plain("log-no-key"));
        else plugin.getLogger().info(messages.plain("log-started"));
    }

    /**
     * Unlike onQuit(), dossiers are saved on the calling thread here, so they are written before
     * the judge and site shut down.
     */
    void stop() {
        PacketEvents.getAPI().getEventManager().unregisterListener(capture);
        for (var session : sessions.values()) {
            judge.retire(session.link);
            store.save(session.id, session.dossier);
        }
        judge.stop();
        site.stop();
        closeTrace();
    }

    /** Сайт по ключу и адресу из настроек. */
    private Site newSite(Settings settings) {
        // The site receives the host callbacks from siteHost() and logs its problems through the
        // plugin logger.
        return new Site(plugin.getDataFolder().toPath(), settings.key(), settings.siteUrl(),
            licenseKey, siteHost(), msg -> plugin.getLogger().warning(msg));
    }

    /**
     * The site is rebuilt only when the key or site URL changed, or when the current site is
     * LOCKED, so a reload can retry a locked site. The old site is stopped before the new one
     * starts.
     */
    void reload(Settings fresh, Messages freshMessages) {
        var old = settings;
        settings = fresh;
        messages = freshMessages;
        applySettings();
        if (!old.key().equals(fresh.key()) || !old.siteUrl().equals(fresh.siteUrl())
            || site.state() == Site.State.LOCKED) {
            var previous = site;
            site = newSite(fresh);
            previous.stop();
            site.start();
        }
    }

    /**
     * Always closes the trace; with trace enabled, each reload therefore starts a new timestamped
     * file.
     */
    private void applySettings() {
        judge.training(settings.training());
        outbox.share(settings.network());
        closeTrace();
        if (settings.traceFile()) openTrace();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // join() returns early when a session already exists, so a player added during start() is
        // not registered twice.
        join(event.getPlayer());
        int now = online.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        Player player = event.getPlayer();
        if (player.hasPermission(ADMIN)) {
            noticesShown.forEach((text, at) -> player.sendMessage(messages.prefixed("notice", "text", text)));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // The leaving player is subtracted from the platform's online count, with Math.max keeping
        // the value at zero or above.
        online.set(Math.max(0, Bukkit.getOnlinePlayers().size() - 1));
        var session = sessions.remove(event.getPlayer().getUniqueId());
        if (session == null) return;
        // The per-tick snapshot task must be cancelled, or it would keep running for a session
        // that is gone.
        if (session.task != null) session.task.cancel();
        judge.retire(session.link);
        // Saving happens off the server thread; the session object is captured, so removal from
        // the map does not affect it.
        Bukkit.getAsyncScheduler().runNow(plugin, task -> store.save(session.id, session.dossier));
    }

    /**
     * The protocol is 0 when packetevents has no user or client version yet. The stored dossier
     * loads asynchronously and replaces the fresh one only when a file exists.
     */
    private void join(Player player) {
        UUID id = player.getUniqueId();
        if (sessions.containsKey(id)) return;
        var user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        int protocol = user == null || user.getClientVersion() == null
            ? 0 : user.getClientVersion().getProtocolVersion();
        var session = new Session(id, player.getName(), new Link(protocol, learnKey.of(id), id));
        sessions.put(id, session);
        judge.register(session.link);
        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            var stored = store.load(id);
            if (stored != null) session.dossier = stored;
        });
        // Снимок каждый тик в потоке игрока.
        session.task = player.getScheduler().runAtFixedRate(plugin,
            task -> snapshot(player, session), null, 1L, 1L);
        // Cross-server reputation is looked up only when network sharing is enabled and the site
        // has a key; answers arrive in networkHint().
        if (settings.network() && site.state() != Site.State.NO_KEY) outbox.lookup(id);
    }

    /** UUID с нулевой старшей половиной — игрок Bedrock. */
    private static boolean bedrock(UUID id) {
        // For example, a UUID whose most significant 64 bits are 0 is treated as Bedrock and
        // becomes exempt in snapshot().
        return id.getMostSignificantBits() == 0L;
    }

    /** Каждый тик — хотбар, вторая рука и транспорт; раз в секунду — id сущности, обход и дальность. */
    private void snapshot(Player player, Session session) {
        // Nothing is sampled until Capture has a viewer for this player.
        var viewer = capture.viewer(session.id);
        if (viewer == null) return;
        long tick = ++session.ticks;
        var inventory = player.getInventory();
        boolean changed = false;
        var slots = session.hotbar;
        // A cheap scan stops at the first slot that differs; the array is rebuilt only then, so an
        // unchanged hotbar costs no allocation.
        for (int i = 0; i < 9; i++) {
            var item = inventory.getItem(i);
            var type = item == null ? Material.AIR : item.getType();
            if (slots[i] != type) { changed = true; break; }
        }
        if (changed) {
            // A new array is built instead of editing the old one, so the array already handed to
            // the viewer is never changed in place.
            var fresh = new Material[9];
            for (int i = 0; i < 9; i++) {
                var item = inventory.getItem(i);
                fresh[i] = item == null ? Material.AIR : item.getType();
            }
            session.hotbar = fresh;
            viewer.hotbar = fresh;
        }
        var off = inventory.getItemInOffHand();
        viewer.offhand = off == null ? Material.AIR : off.getType();
        viewer.inVehicle = player.isInsideVehicle();

        // With ticks starting at 1, this is true on ticks 20, 40, 60 and so on, so the fields
        // below refresh once per second at 20 ticks per second.
        boolean second = tick % 20 == 0;
        if (second) {
            viewer.entityId(player.getEntityId());
            // A player with the bypass permission, or one judged Bedrock, is exempt.
            viewer.exempt = player.hasPermission(BYPASS) || bedrock(session.id);
            viewer.interactionRange = interactionRange(player);
        }
        // Пинг считается в event loop канала игрока; без канала — пропуск.
        var channel = viewer.channel();
        if (channel != null) ChannelHelper.runInEventLoop(channel, () -> viewer.tickPing(second));
    }

    /** Дальность взаимодействия из атрибута; если атрибута нет — стандартные 3 блока. */
    private static double interactionRange(Player player) {
        try {
            // The attribute is looked up by key at runtime. If the server has no such attribute,
            // or the lookup throws, the result is the default of 3.0 blocks.
            var attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("entity_interaction_range"));
            var instance = attribute == null ? null : player.getAttribute(attribute);
            return instance == null ? 3.0 : instance.getValue();
        } catch (RuntimeException | LinkageError ignored) {
            return 3.0;
        }
    }

    Session session(UUID id) {
        return sessions.get(id);
    }

    Dossier storedDossier(UUID id) {
        return store.load(id);
    }

    /** Сбросить досье оффлайн-игрока; true — досье было, сохранено уже чистым. */
    boolean pardonStored(UUID id) {
        var dossier = store.load(id);
        if (dossier == null) return false;
        dossier.clear();
        store.save(id, dossier);
        return true;
    }

    @Override
    public boolean recording() {
        // Строки боя нужны, если их ждёт судья или пишется трассировка.
        return judge.wantsFightLines() || trace != null;
    }

    @Override
    public void line(Viewer viewer, String line) {
        // Fight lines go to the judge only for a known session, and only while the judge asks for
        // them. The link is locked because lines arrive from several threads.
        var session = sessions.get(viewer.uuid);
        if (session != null && judge.wantsFightLines()) {
            boolean training = judge.wantsTrainingInfo();
            synchronized (session.link) {
                session.link.fightLine(line, training);
            }
        }
        // Строки приходят из разных потоков — запись в файл под общим замком.
        var file = trace;
        // The field is read once into a local because closeTrace() can null it between the check
        // and the write. Under the lock, a file that a reload has closed meanwhile takes no line,
        // so its sid is not marked as headed in the new file.
        if (file != null) synchronized (this) {
            if (file == trace) try {
                // A sid gets one header line with name, UUID, protocol, entity id and time,
                // written before its first fight line in each file.
                if (traced.add(viewer.sid)) {
                    file.write("S " + viewer.sid + " " + viewer.name + " " + viewer.uuid
                        + " - " + viewer.protocol() + " - " + viewer.entityId()
                        + " " + System.currentTimeMillis());
                    file.newLine();
                }
                file.write(line);
                file.newLine();
            } catch (IOException ignored) {
            }
        }
    }

    /** Файл трассировки боёв: заголовок на каждый sid и сами строки боя. */
    private synchronized void openTrace() {
        // The file name carries a timestamp to the second; APPEND means a second file opened in
        // the same second adds to it instead of replacing it.
        try {
            var folder = plugin.getDataFolder().toPath().resolve("trace");
            Files.createDirectories(folder);
            String stamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            trace = Files.newBufferedWriter(folder.resolve("fights_" + stamp + ".log"),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // The format header line comes first, and the sid set is cleared so headers are
            // written again for the new file.
            trace.write("# dormevo-fights 2");
            trace.newLine();
            traced.clear();
        } catch (IOException failed) {
            plugin.getLogger().warning("trace file: " + failed);
        }
    }

    /**
     * Closing flushes buffered lines; setting the field to null tells recording() and line() that
     * tracing is off.
     */
    private synchronized void closeTrace() {
        if (trace != null) {
            try { trace.close(); } catch (IOException ignored) { }
            trace = null;
        }
    }

    /**
     * Returns null, which means no cloud judge and shows as "off" in judgeSignal(), when the site
     * has no judge URL or token, or when judgeAddress() rejects the URL.
     */
    private JudgeService.Endpoint endpoint() {
        String url = site.judgeUrl();
        String token = site.tokenText();
        if (url == null || token == null) return null;
        var address = judgeAddress(url);
        return address == null ? null : new JudgeService.Endpoint(address, token, site.serverId(), verdictKey);
    }

    /** https — всегда; http — только на 127.0.0.1/localhost/::1, узел судьи на той же машине. */
    static URI judgeAddress(String url) {
        try {
            var uri = URI.create(url.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            if (host == null) return null;
            boolean local = host.equals("127.0.0.1") || host.equals("localhost")
                || host.equals("[::1]") || host.equals("::1");
            return scheme.equals("https") || scheme.equals("http") && local ? uri : null;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    @Override
    public void window(Link link, double score) {
        // Промежуточные оценки окон не используются.
    }

    @Override
    public void checkpoint(Link link, int windows, double score) {
        // Keeps the latest window count and score, and raises bestScore when the score is higher;
        // written as a negated <= so a NaN best is replaced by the first score.
        var session = owner(link);
        if (session == null) return;
        session.windows = windows;
        session.lastScore = score;
        if (!(score <= session.bestScore)) session.bestScore = score;
    }

    @Override
    public void huntHint(Link link) {
        var session = owner(link);
        // Staff get the bypass hint only once per session.
        if (session == null || session.hinted) return;
        session.hinted = true;
        staff(messages.prefixed("hint-bypass", "player", session.name), session.name);
    }

    @Override
    public void verdict(Link link, Answers.Verdict verdict) {
        var session = owner(link);
        if (session == null) return;
        // Same negated comparison as in checkpoint(): bestVerdict keeps the highest verdict score,
        // and sureScore() falls back to it.
        if (!(verdict.score() <= session.bestVerdict)) session.bestVerdict = verdict.score();
        session.model = verdict.model();

        var settings = this.settings;
        var rules = settings.rules();
        long now = System.currentTimeMillis();
        String details = verdict.details().trim();
        // Details are appended after " · " only when they are non-empty after trimming.
        String message = verdict.message().trim() + (details.isEmpty() ? "" : " · " + details);
        var dossier = session.dossier;
        // Evidence.collect returns null when the verdict added nothing to the dossier; only a
        // non-null result marks the dossier for saving and triggers evaluate().
        var added = Evidence.collect(
            dossier, rules, verdict.score(), verdict.windows(), verdict.vl(),
            verdict.evidenceFactor(), message, now);
        if (added != null) session.dossierChanged = true;
        int percent = Evidence.percent(dossier, rules, now);
        String score = format(verdict.score());

        // Only verdicts with a positive vl are logged to the console.
        if (settings.consoleVerdicts() && verdict.vl() > 0) {
            plugin.getLogger().info(messages.plain("log-verdict",
                "player", session.name, "score", score,
                "windows", verdict.windows(), "model", verdict.model(), "percent", percent));
        }
        // Оповещение — по порогу оценки и не чаще кулдауна.
        if (verdict.score() >= settings.alertScore()
            && now - session.lastAlert >= settings.alertCooldownMillis()) {
            session.lastAlert = now;
            alert(session, verdict, percent, rules, now);
        }
        // Решение пересматривается только когда досье пополнилось.
        if (added != null) evaluate(session, now, score);
    }

    private void alert(Session session, Answers.Verdict verdict, int percent, Rules rules, long now) {
        // The click command is run by the clicking staff member; {player} is filled with the
        // session name.
        String click = settings.clickCommand().replace("{player}", session.name);
        var hover = messages.component("alert-hover",
            "score", format(verdict.score()),
            "confident", format(rules.golemAlone()),
            "windows", verdict.windows(),
            "model", verdict.model(),
            "percent", percent,
            "incidents", Evidence.incidents(session.dossier, now),
            "needed", rules.incidents(),
            "click", click);
        var line = messages.prefixed("alert",
                "player", session.name, "score", format(verdict.score()),
                "percent", percent)
            .hoverEvent(HoverEvent.showText(hover))
            .clickEvent(ClickEvent.runCommand(click));
        staff(line, null);
    }

    /**
     * The dossier's warned mark encodes progress: 0, 50 and 80 are warning steps already sent,
     * 1000 means a due case was settled without punishment (alert only, test mode, or the site's
     * restrict policy), and 1001 means a ban request is pending. When evidence is due, any mark of
     * 1000 or more stops a second decision.
     */
    private void evaluate(Session session, long now, String score) {
        var settings = this.settings;
        var rules = settings.rules();
        var dossier = session.dossier;
        int percent = Evidence.percent(dossier, rules, now);
        int warned;
        synchronized (dossier) {
            warned = dossier.warnedPercent();
        }
        if (Evidence.due(dossier, rules, now)) {
            if (warned >= 1000) return;
            String action = messages.plain(rules.action() == Rules.Action.KICK
                ? "action-kick" : "action-ban");
            // In order: with bans off, staff are only alerted; in test mode, staff and the log say
            // what would have happened; under the restrict policy, the attempt is journaled. Each
            // of these marks the dossier 1000 and returns before any request.
            if (!rules.bans()) {
                dossier.warnedPercent(1000);
                staff(messages.prefixed("alert-only", "player", session.name, "score", score),
                    session.name);
                return;
            }
            if (rules.testMode()) {
                dossier.warnedPercent(1000);
                staff(messages.prefixed("would-punish",
                    "player", session.name, "action", action, "score", score), session.name);
                plugin.getLogger().info(
                    messages.plain("log-would", "player", session.name, "action", action, "score", score));
                return;
            }
            // Политика сайта "restrict": наказание не выдаётся, при включённом
            // журнале попытка уходит туда.
            if ("restrict".equals(site.policy())) {
                dossier.warnedPercent(1000);
                staff(messages.prefixed("paused", "player", session.name, "action", action), session.name);
                if (settings.journal()) {
                    // The journal entry carries a null request id and a true final flag, telling
                    // it apart from a real punishment logged in punish().
                    outbox.punishment(session.id, session.name,
                        rules.action() == Rules.Action.KICK ? "kick" : "ban",
                        Evidence.points(dossier, rules, now), Evidence.incidents(dossier, now),
                        report(session, rules, now), null, true);
                }
                return;
            }
            requestBan(session, now, warned);
            return;
        }
        // Only the first unmet step fires per call. For example, with percent 85 and mark 0, the
        // mark becomes 50 and staff get one message; the next evaluation raises it to 80.
        for (int step : WARN_STEPS) {
            if (percent >= step && warned < step) {
                dossier.warnedPercent(step);
                staff(messages.prefixed("evidence-step", "player", session.name, "percent", percent),
                    session.name);
                break;
            }
        }
        // Uses the mark from before the step loop. For example, with mark 80 and percent 55, 75 <
        // 80 lowers the mark to 50; at percent 30 it drops to 0, so a new rise warns again.
        if (warned < 1000 && percent + 20 < Math.min(warned, 100)) {
            // Досье остыло — снижаем отметку, чтобы новый рост снова оповестил.
            dossier.warnedPercent(percent >= 50 ? 50 : 0);
        }
    }

    /**
     * Under the session lock, a new request is refused while one is outstanding. After a refusal,
     * a new request within RETRY_MILLIS needs at least a tenth of the limit in new points; for
     * example, refused at 90 points with limit 100, it waits for 100.
     */
    private void requestBan(Session session, long now, int warnedBefore) {
        var rules = settings.rules();
        double points = Evidence.points(session.dossier, rules, now);
        synchronized (session) {
            if (session.requestId != 0L) return;
            if (session.refusedAt > 0L && now - session.refusedAt < RETRY_MILLIS
                && points < session.refusedPoints + rules.limit() * 0.1) return;
            // A random non-zero id; 0 means "no request", which is why the range starts at 1.
            session.requestId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
            session.requestedAt = now;
            session.warnedBefore = warnedBefore;
        }
        // Setting the mark to 1001 keeps evaluate() from asking again while the cloud decides;
        // ban() or housekeeping() restores warnedBefore if the request ends without a ban.
        session.dossier.warnedPercent(1001);
        // Снимок досье уходит вместе с запросом; при отказе отметка откатывается.
        byte[] bytes = session.dossier.toBytes();
        synchronized (session.link) {
            session.link.banRequest(session.requestId, now, rules.judgeText(), bytes);
        }
    }

    @Override
    public void ban(Link link, long requestId, boolean confirmed, String text) {
        var session = owner(link);
        if (session == null) return;
        int warnedBefore;
        // Ids are compared under the session lock, so an answer that arrives after housekeeping()
        // expired the request, or one for an older request, is ignored.
        synchronized (session) {
            if (session.requestId != requestId) return; // поздний ответ на забытый запрос
            session.requestId = 0L;
            warnedBefore = session.warnedBefore;
        }
        long now = System.currentTimeMillis();
        if (confirmed) {
            // Команду наказания исполняем в глобальном регионе.
            Bukkit.getGlobalRegionScheduler().execute(plugin, () -> punish(session, requestId));
            return;
        }
        // Отказ: возвращаем прежнюю отметку и запоминаем улики на момент отказа.
        session.dossier.warnedPercent(warnedBefore);
        session.refusedAt = now;
        session.refusedPoints = Evidence.points(session.dossier, settings.rules(), now);
        plugin.getLogger().info(
            messages.plain("log-refused", "player", session.name, "reason", text));
        if (now - session.refusalNoticeAt >= REFUSAL_NOTICE_MILLIS) {
            session.refusalNoticeAt = now;
            staff(messages.prefixed("refused", "player", session.name, "reason", text), session.name);
        }
    }

    /**
     * The score shown in the command and messages comes from sureScore(). A failing command is
     * logged, but the dossier is still cleared for a kick or marked banned for a ban, and it is
     * queued for saving.
     */
    private void punish(Session session, long requestId) {
        var settings = this.settings;
        var rules = settings.rules();
        long now = System.currentTimeMillis();
        var dossier = session.dossier;
        double points = Evidence.points(dossier, rules, now);
        int incidents = Evidence.incidents(dossier, now);
        String score = format(sureScore(dossier, session));
        boolean kick = rules.action() == Rules.Action.KICK;
        String report = report(session, rules, now);
        // Placeholders {player}, {uuid} and {score} are filled in; the leading slash is dropped
        // because console dispatch takes the command without it.
        String command = (kick ? settings.kickCommand() : settings.banCommand())
            .replace("{player}", session.name)
            .replace("{uuid}", session.id.toString())
            .replace("{score}", score);
        if (command.startsWith("/")) command = command.substring(1);
        String action = messages.plain(kick ? "action-kick" : "action-ban");
        try {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } catch (RuntimeException failed) {
            plugin.getLogger().log(Level.WARNING, "punishment command failed: " + command, failed);
        }
        // Кик очищает досье, бан отмечается в нём.
        if (kick) dossier.clear();
        else dossier.banned(now);
        session.dossierChanged = true;
        staff(messages.prefixed("punished", "player", session.name, "action", action, "score", score),
            session.name);
        plugin.getLogger().info(
            messages.plain("log-punished", "player", session.name, "action", action, "score", score));
        // The journal gets both kicks and bans together with the cloud request id; the network
        // registry only receives bans.
        if (settings.journal()) {
            outbox.punishment(session.id, session.name, kick ? "kick" : "ban", points, incidents,
                report, requestId, false);
        }
        // В общий реестр уходят только баны.
        if (settings.network() && !kick) outbox.ban(session.id, requestId, "ban");
        Bukkit.getAsyncScheduler().runNow(plugin, task -> store.save(session.id, dossier));
    }

    /** Наибольшая оценка из записей solo-проверки в досье; если таких нет — лучший вердикт сессии. */
    private static double sureScore(Dossier dossier, Session session) {
        // Scans recent entries whose check starts with the sure key and keeps the largest score
        // parsed from the message. For example, entries "0.91" and "0.97" give 0.97; with none,
        // the session's best verdict is used.
        double best = Double.NaN;
        for (var entry : dossier.recent()) {
            if (!entry.check().startsWith(Rules.SURE_KEY)) continue;
            var matcher = SCORE.matcher(entry.message());
            if (matcher.find()) {
                double score = Double.parseDouble(matcher.group(1));
                if (!(score <= best)) best = score;
            }
        }
        return Double.isNaN(best) ? session.bestVerdict : best;
    }

    /**
     * Header line with rounded points over the limit, incidents over the required count, and the
     * model ("?" when unknown), then one line per recent entry with its ISO instant, message and
     * rounded points.
     */
    private String report(Session session, Rules rules, long now) {
        var text = new StringBuilder();
        text.append("Golem AI · улики ").append(Math.round(Evidence.points(session.dossier, rules, now)))
            .append('/').append(rules.limit())
            .append(" · эпизодов ").append(Evidence.incidents(session.dossier, now)).append('/').append(rules.incidents())
            .append(" · модель ").append(session.model == null ? "?" : session.model).append('\n');
        for (var entry : session.dossier.recent()) {
            text.append(Instant.ofEpochMilli(entry.time())).append(' ')
                .append(entry.message()).append(" +").append(Math.round(entry.points())).append('\n');
        }
        return text.toString();
    }

    private Session owner(Link link) {
        // Links whose owner is not a UUID, or whose player has left, resolve to null, and the
        // callbacks above then do nothing.
        return link.owner instanceof UUID id ? sessions.get(id) : null;
    }

    /**
     * Сообщение всем с правом оповещений, кроме отключивших их;
     * рассылка идёт в глобальном регионе.
     */
    void staff(Component line, String consoleName) {
        // Delivery runs on the global region, and each player is checked for the alerts permission
        // and a mute at send time.
        Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
            for (var player : Bukkit.getOnlinePlayers()) {
                if (!player.hasPermission(ALERTS)) continue;
                if (alertsOff.contains(player.getUniqueId())) continue;
                player.sendMessage(line);
            }
        });
    }

    /**
     * Formats the site's reputation answer for a player still online: missing "projects" or "bans"
     * become 0, the "functions" array is joined with ", ", and an empty list shows "—".
     */
    private void networkHint(UUID id, JsonObject player) {
        var session = sessions.get(id);
        if (session == null) return;
        var functions = new StringBuilder();
        if (player.get("functions") instanceof JsonArray array) {
            for (int i = 0; i < array.size(); i++) {
                if (i > 0) functions.append(", ");
                functions.append(array.get(i).getAsString());
            }
        }
        staff(messages.prefixed("network-hint",
            "player", session.name,
            "projects", player.has("projects") ? player.get("projects").getAsInt() : 0,
            "bans", player.has("bans") ? player.get("bans").getAsInt() : 0,
            "functions", functions.length() == 0 ? "—" : functions.toString()), session.name);
    }

    /** Ручной unban/pardon из игры или консоли передаётся в общий реестр. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // With ignoreCancelled, commands cancelled by another plugin are not reported.
        unbanCommand(event.getMessage());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        unbanCommand(event.getCommand());
    }

    private void unbanCommand(String command) {
        if (!settings.network()) return;
        // The leading slash and any namespace are removed, so "/minecraft:pardon Steve" yields the
        // verb "pardon" and the name "Steve"; a command without a name is ignored.
        var words = command.trim().replaceFirst("^/", "").split("\\s+");
        if (words.length < 2) return;
        String verb = words[0].toLowerCase(Locale.ROOT);
        int colon = verb.indexOf(':');
        if (colon >= 0) verb = verb.substring(colon + 1);
        if (!verb.equals("unban") && !verb.equals("pardon")) return;
        // Only a player the server has cached is reported; the unban goes out with request id 0,
        // since no cloud request exists for it.
        var player = Bukkit.getOfflinePlayerIfCached(words[1]);
        if (player != null) outbox.ban(player.getUniqueId(), 0L, "unban");
    }

    private void housekeeping() {
        long now = System.currentTimeMillis();
        // Requests unanswered for more than BAN_REQUEST_MILLIS are dropped under the lock, and the
        // pre-request mark is restored outside it; -1 means nothing expired.
        for (var session : sessions.values()) {
            int warnedBefore = -1;
            synchronized (session) {
                if (session.requestId != 0L && now - session.requestedAt > BAN_REQUEST_MILLIS) {
                    session.requestId = 0L;
                    warnedBefore = session.warnedBefore;
                }
            }
            if (warnedBefore >= 0) session.dossier.warnedPercent(warnedBefore);
        }
        var settings = this.settings;
        if (settings.journal() || settings.network()) {
            // The settings are captured once, so the flush uses one consistent pair of journal and
            // network flags even if a reload happens meanwhile.
            site.runAsync(() -> outbox.flush(settings.journal(), settings.network()));
        }
    }

    private void saveAll() {
        for (var session : sessions.values()) {
            if (session.dossierChanged) {
                // The flag is cleared before saving, so a change made during the save sets it
                // again and is written on the next pass.
                session.dossierChanged = false;
                store.save(session.id, session.dossier);
            }
        }
    }

    private Site.Host siteHost() {
        return new Site.Host() {
            @Override public String pluginVersion() { return plugin.getDescription().getVersion(); }
            @Override public int port() { return port; }
            @Override public String motd() { return motd; }
            @Override public String software() { return Bukkit.getName(); }
            @Override public String minecraft() { return Bukkit.getMinecraftVersion(); }
            @Override public String packetEventsVersion() { return packetEventsVersion; }
            @Override public int online() { return online.get(); }
            // Reports the highest count since the last call and restarts the peak from the current
            // count.
            @Override public int takePeak() { return peak.getAndSet(online.get()); }

            @Override
            public double tps() {
                try {
                    // The first TPS value is the short-term average. Servers without this API
                    // report 20 TPS and 0 ms per tick.
                    return Bukkit.getTPS()[0];
                } catch (RuntimeException | LinkageError unsupported) {
                    return 20;
                }
            }

            @Override
            public double mspt() {
                try {
                    return Bukkit.getAverageTickTime();
                } catch (RuntimeException | LinkageError unsupported) {
                    return 0;
                }
            }

            @Override
            public JsonObject judgeSignal() {
                var signal = new JsonObject();
                // Reports "cloud" only when endpoint() currently resolves, plus the judge's health
                // counters.
                signal.addProperty("mode", endpoint() == null ? "off" : "cloud");
                signal.addProperty("secondsSinceAnswer", judge.secondsSinceAnswer());
                signal.addProperty("failuresInRow", judge.failuresInRow());
                signal.addProperty("failedBatches", judge.failedBatches());
                signal.addProperty("roundTripMillis", judge.roundTripMillis());
                return signal;
            }

            @Override
            public void notice(String level, String code, String text) {
                // Одинаковый текст показывается не чаще раза в час.
                if (text == null || text.isBlank()) return;
                var shownAt = noticesShown.get(text);
                long now = System.currentTimeMillis();
                // The same text is shown once per hour at most. Error and warning levels go to the
                // log as warnings and all other levels as info, and only players with the admin
                // permission see it in game.
                if (shownAt != null && now - shownAt < 3_600_000L) return;
                noticesShown.put(text, now);
                if ("error".equals(level) || "warning".equals(level)) {
                    plugin.getLogger().warning(text);
                } else {
                    plugin.getLogger().info(text);
                }
                var line = messages.prefixed("notice", "text", text);
                Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
                    for (var player : Bukkit.getOnlinePlayers()) {
                        if (player.hasPermission(ADMIN)) player.sendMessage(line);
                    }
                });
            }
        };
    }

    static String format(double value) {
        // NaN shows as "—"; otherwise two decimals with a dot whatever the locale, for example
        // 0.8734 becomes "0.87".
        return Double.isNaN(value) ? "—" : String.format(Locale.ROOT, "%.2f", value);
    }

    /** Краткая строка записи досье: оценка и число окон, извлечённые из текста. */
    String entryText(Dossier.Entry entry) {
        var score = SCORE.matcher(entry.message());
        var windows = WINDOWS.matcher(entry.message());
        String value = score.find() ? score.group(1) : "?";
        String frames = windows.find() ? windows.group(1) : "?";
        return "Golem " + value + " · " + frames
            + (settings.language().equals("en") ? " windows" : " окон");
    }

    private static Properties keys(GolemPlugin plugin) {
        var properties = new Properties();
        // A missing resource or a read error leaves the properties empty, so both keys become
        // null.
        try (InputStream input = plugin.getResource("dormevo-golem-keys.properties")) {
            if (input != null) properties.load(input);
        } catch (IOException ignored) {
        }
        return properties;
    }

    private static PublicKey publicKey(String base64) {
        if (base64 == null || base64.isBlank()) return null;
        try {
            // Expects a Base64 X.509 Ed25519 public key; blank text, bad Base64 or a wrong key
            // type all yield null.
            return KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64.trim())));
        } catch (Exception malformed) {
            return null;
        }
    }

    /** true — ключ подписи вердиктов есть в jar. */
    boolean verdictsVerified() {
        // True when the jar carried a verdict signing key, which endpoint() passes to the judge.
        return verdictKey != null;
    }

    int online() {
        return online.get();
    }
}
