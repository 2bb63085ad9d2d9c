// Stand-in of a Paper server for tests and manual runs: loads a plug-in, plays players, console,
// commands, events and schedulers around it (packets through PacketHost), prints what happens.
package stubs.host;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Host {
    private final Consumer<String> out;
    private final PluginManager plugins = new PluginManager(this::print);
    private final PacketHost packets;
    private final JavaPlugin plugin;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** By lower-case name. */
    private final Map<String, HostPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, OfflinePlayer> known = new ConcurrentHashMap<>();
    private final Map<String, String> bans = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    /** Async and entity tasks; global-region tasks wait in their queue. */
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Queue<Task> global = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, run -> {
        var thread = new Thread(run, "host-async");
        thread.setDaemon(true);
        return thread;
    });
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(Component message) { print(plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    private int nextEntityId = 1;
    private volatile long ticks;
    private volatile boolean enabled;
    private volatile boolean stopped;

    /** Loads plugin.yml through `loader`, makes the data folder <work>/plugins/<name>/, creates the main class. */
    public Host(Path work, ClassLoader loader, Consumer<String> out) {
        this.out = out;
        PluginDescriptionFile description;
        Path folder;
        try (var in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("no plugin.yml");
            description = new PluginDescriptionFile(new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8)));
            folder = Files.createDirectories(work.resolve("plugins").resolve(description.getName()));
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
        Bukkit.setServer(new Stage());
        packets = new PacketHost(this::print);
        plugins.addPlugin(packetEvents(work.resolve("plugins").resolve("packetevents").toFile()));
        try {
            plugin = JavaPlugin.load(description, folder.toFile(), loader, logger(description.getName()));
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException("cannot create " + description.getMain(), failed);
        }
        plugins.addPlugin(plugin);
        for (var name : description.getCommands()) commands.put(lower(name), plugin.getCommand(name));
    }

    /** onEnable; prints a start line. */
    public void enable() {
        var description = plugin.getDescription();
        print("enabling " + description.getName() + " " + description.getVersion());
        enabled = true;
        plugin.onEnable();
    }

    /** One console line: join, quit, op, item, as, in, out, tick, stop, or a console command. */
    public void line(String line) {
        var words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(arg(words, 1), words.length > 2 ? Integer.parseInt(words[2]) : 768);
                case "quit" -> disconnect(player(arg(words, 1)));
                case "op" -> {
                    ops.add(lower(arg(words, 1)));
                    print(words[1] + " is op");
                }
                case "item" -> item(player(arg(words, 1)), arg(words, 2), arg(words, 3));
                case "as" -> as(player(arg(words, 1)), arg(line.trim().split("\\s+", 3), 2));
                case "in", "out" -> packets.packet(words[0].equals("in"), player(arg(words, 1)).uuid,
                    arg(words, 2), List.of(words).subList(3, words.length));
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "stop" -> stop();
                default -> {
                    var event = plugins.callEvent(new ServerCommandEvent(console, line.trim()));
                    if (!event.isCancelled()) dispatch(console, event.getCommand());
                }
            }
        } catch (IllegalArgumentException bad) {
            print("bad line '" + line.trim() + "': " + bad.getMessage());
        } catch (RuntimeException failed) {
            print("error: " + failed);
            failed.printStackTrace();
        }
    }

    /** onDisable once, then the plug-in's tasks are cancelled and the pool stops. */
    public void stop() {
        if (stopped) return;
        try {
            if (enabled) {
                enabled = false;
                print("disabling " + plugin.getName());
                plugin.onDisable();
            }
        } finally {
            stopped = true;
            for (var task : tasks) if (task.owner == plugin) task.cancel();
            global.clear();
            plugins.disable(plugin);
            pool.shutdown();
            try {
                pool.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The plug-in's main class instance. */
    public Plugin plugin() {
        return plugin;
    }

    /** java -jar golem-host.jar <plug-in jar>: console lines from standard input until stop or its end. */
    public static void main(String[] args) {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        try {
            var loader = new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()}, Host.class.getClassLoader());
            var host = new Host(Path.of("").toAbsolutePath(), loader, System.out::println);
            host.enable();
            var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) host.line(line);
            host.stop();
        } catch (Exception | LinkageError failed) {
            failed.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private synchronized void print(String line) {
        out.accept(line);
    }

    private static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static String arg(String[] words, int index) {
        if (index >= words.length) throw new IllegalArgumentException("missing argument " + index);
        return words[index];
    }

    private HostPlayer player(String name) {
        var player = online.get(lower(name));
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Logger logger(String name) {
        return new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                if (!isLoggable(record.getLevel())) return;
                var thrown = record.getThrown();
                // Prints the raw message, so {0}-style parameters are never filled in as a
                // formatter would fill them, and no handler ever sees the record.
                print("[" + name + "] " + record.getMessage() + (thrown == null ? "" : " " + thrown));
            }
        };
    }

    private Plugin packetEvents(File folder) {
        var description = new PluginDescriptionFile(Map.of("name", "packetevents", "version", "2.0-stand-in",
            "main", PacketHost.class.getName()));
        var logger = logger("packetevents");
        return new Plugin() {
            @Override public PluginDescriptionFile getDescription() { return description; }
            @Override public Logger getLogger() { return logger; }
            @Override public File getDataFolder() { return folder; }
        };
    }

    private void join(String name, int protocol) {
        var key = lower(name);
        var reason = bans.get(key);
        if (reason != null) {
            print(name + " refused: banned" + (reason.isEmpty() ? "" : " (" + reason + ")"));
            return;
        }
        if (online.containsKey(key)) {
            print(name + " refused: already online");
            return;
        }
        var uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        var player = new HostPlayer(uuid, name, nextEntityId++);
        online.put(key, player);
        known.put(key, player);
        print(name + " joined: uuid " + uuid + ", entity id " + player.entityId + ", protocol " + protocol);
        packets.join(uuid, name, player.entityId, protocol);
        plugins.callEvent(new PlayerJoinEvent(player));
    }

    /** PlayerQuitEvent (still online during it), the user's disconnect, the entity tasks retire. */
    private void disconnect(HostPlayer player) {
        plugins.callEvent(new PlayerQuitEvent(player));
        packets.quit(player.uuid);
        online.remove(lower(player.name));
        player.gone = true;
        for (var task : tasks) {
            if (task.player == player && !task.cancelled && task.retired != null) task.retired.run();
            if (task.player == player) task.cancel();
        }
        print(player.name + " left");
    }

    private void item(HostPlayer player, String slot, String material) {
        int index = slot.equalsIgnoreCase("offhand") ? 9 : Integer.parseInt(slot);
        var type = Material.valueOf(material.toUpperCase(Locale.ROOT));
        player.items[index] = type == Material.AIR ? null : new ItemStack(type);
        print(player.name + " slot " + slot + ": " + type);
    }

    private void as(HostPlayer player, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        if (!plugins.callEvent(new PlayerCommandPreprocessEvent(player, "/" + line)).isCancelled()) dispatch(player, line);
    }

    /** A plug-in command, else the server's own ban, kick and pardon; false for an unknown command. */
    private boolean dispatch(CommandSender sender, String line) {
        var words = line.trim().replaceFirst("^/", "").split("\\s+");
        var label = lower(words[0]);
        label = label.substring(label.indexOf(':') + 1);
        var args = Arrays.copyOfRange(words, 1, words.length);
        var command = commands.get(label);
        if (command != null) {
            // The executor's answer is dropped, so false shows no usage text here, unlike Bukkit,
            // which then sends the command's usage message.
            command.execute(sender, label, args);
            return true;
        }
        if (!label.equals("ban") && !label.equals("kick") && !label.equals("pardon")) {
            sender.sendMessage(Component.text("Unknown command: " + label));
            return false;
        }
        if (!sender.hasPermission("minecraft.command." + label) || args.length == 0) {
            sender.sendMessage(Component.text("No permission, or no name: " + label + " <name> [reason]"));
        } else {
            var name = args[0];
            var reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            var target = online.get(lower(name));
            switch (label) {
                case "ban" -> {
                    // Bans live only in this map and end with the host, while Paper writes them to
                    // its ban list file.
                    bans.put(lower(name), reason);
                    print(name + " banned" + (reason.isEmpty() ? "" : ": " + reason));
                    if (target != null) disconnect(target);
                }
                case "kick" -> {
                    if (target == null) sender.sendMessage(Component.text(name + " is not online"));
                    else {
                        print(target.name + " kicked" + (reason.isEmpty() ? "" : ": " + reason));
                        disconnect(target);
                    }
                }
                default -> print(name + (bans.remove(lower(name)) != null ? " pardoned" : " is not banned"));
            }
        }
        return true;
    }

    /** n ticks: pongs for the pings, due global-region then entity tasks, then CLIENT_TICK_END. */
    private void tick(int n) {
        // Time moves only when a tick line asks for it, not on a clock of 20 ticks a second as on
        // a server. Entity and global-region tasks wait for such a line, while async tasks run on
        // real time.
        for (int i = 0; i < n; i++) {
            long now = ++ticks;
            packets.answerPings();
            for (int left = global.size(); left > 0; left--) {
                var task = global.poll();
                if (task == null) break;
                task.run();
            }
            for (var task : tasks) {
                if (task.player == null || task.next > now) continue;
                task.next += task.period;
                task.run();
            }
            packets.tickEnd();
        }
    }

    private ScheduledTask async(Plugin owner, Consumer<ScheduledTask> body, long delay, long period, TimeUnit unit) {
        var task = new Task(owner, body, null, null, period);
        tasks.add(task);
        try {
            task.future = period <= 0
                ? pool.submit(() -> {
                    task.run();
                    tasks.remove(task);
                })
                : pool.scheduleAtFixedRate(task::run, delay, period, unit);
        } catch (RejectedExecutionException stopping) {
            task.cancel();
        }
        return task;
    }

    private final class Task implements ScheduledTask {
        final Plugin owner;
        final Consumer<ScheduledTask> body;
        /** The player of an entity task, else null. */
        final HostPlayer player;
        final Runnable retired;
        final long period;
        long next;
        volatile boolean cancelled;
        volatile Future<?> future;

        Task(Plugin owner, Consumer<ScheduledTask> body, HostPlayer player, Runnable retired, long period) {
            this.owner = owner;
            this.body = body;
            this.player = player;
            this.retired = retired;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            var f = future;
            if (f != null) f.cancel(false);
            tasks.remove(this);
        }

        void run() {
            if (cancelled) return;
            try {
                body.accept(this);
            } catch (Throwable failed) {
                print("task of " + owner.getName() + " failed: " + failed);
                failed.printStackTrace();
            }
        }
    }

    private final class HostPlayer implements Player, PlayerInventory {
        final UUID uuid;
        final String name;
        final int entityId;
        /** Hotbar 0-8, then the off hand. */
        final ItemStack[] items = new ItemStack[10];
        volatile boolean gone;

        HostPlayer(UUID uuid, String name, int entityId) {
            this.uuid = uuid;
            this.name = name;
            this.entityId = entityId;
        }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getName() { return name; }
        @Override public int getEntityId() { return entityId; }
        /**
         * Always false, while on a server it follows whether the player rides something.
         */
        @Override public boolean isInsideVehicle() { return false; }
        @Override public PlayerInventory getInventory() { return this; }
        /**
         * Slots from 9 up give null, so storage and armour read as empty, and a negative slot
         * fails on the array. Paper's getItem covers slots up to 40, with the off hand at 40.
         */
        @Override public ItemStack getItem(int slot) { return slot < 9 ? items[slot] : null; }

        @Override public ItemStack getItemInOffHand() { return items[9]; }

        @Override
        public AttributeInstance getAttribute(Attribute attribute) {
            // A fixed 3.0 that nothing modifies, and null for any other attribute, while Paper
            // returns the player's own instance with its modifiers.
            return attribute == Attribute.ENTITY_INTERACTION_RANGE ? () -> 3.0 : null;
        }

        @Override public void sendMessage(Component message) {
            var hover = message.hoverEvent() != null && message.hoverEvent().value() instanceof Component text
                ? " [hover: " + plain(text).replace('\n', '|') + "]" : "";
            var click = message.clickEvent() == null ? "" : " [click: " + message.clickEvent().value() + "]";
            print("[to " + name + "] " + plain(message) + hover + click);
        }
        /**
         * True for every permission only after an op line for this name, else false. Paper also
         * grants a non-op the permissions whose default is true, and it honours grants made to one
         * player.
         */
        @Override public boolean hasPermission(String permission) { return ops.contains(lower(name)); }

        @Override
        public EntityScheduler getScheduler() {
            return (owner, body, retired, delayTicks, periodTicks) -> {
                if (gone || stopped) return null;
                var task = new Task(owner, body, this, retired, Math.max(1, periodTicks));
                task.next = ticks + Math.max(1, delayTicks);
                tasks.add(task);
                return task;
            };
        }
    }

    /** What Bukkit's static calls reach. */
    private final class Stage implements Server, AsyncScheduler {
        private final GlobalRegionScheduler region = (owner, run) -> {
            if (!stopped) global.add(new Task(owner, task -> run.run(), null, null, 0));
        };

        /**
         * A fixed port, while Paper reports the port the server was started on.
         */
        @Override public int getPort() { return 25565; }
        /**
         * Fixed text, while Paper returns the motd from its settings.
         */
        @Override public Component motd() { return Component.text("A Minecraft Server"); }
        @Override public PluginManager getPluginManager() { return plugins; }
        @Override public AsyncScheduler getAsyncScheduler() { return this; }
        @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return region; }
        @Override public boolean dispatchCommand(CommandSender sender, String line) { return dispatch(sender, line); }
        @Override public ConsoleCommandSender getConsoleSender() { return console; }
        /**
         * Knows only players who joined since this host started, while Paper's cache also keeps
         * players from earlier runs.
         */
        @Override public OfflinePlayer getOfflinePlayerIfCached(String name) { return known.get(lower(name)); }
        @Override public Player getPlayerExact(String name) { return online.get(lower(name)); }
        @Override public String getName() { return "Golem host"; }
        @Override public String getMinecraftVersion() { return "1.21.4"; }
        /**
         * Always 20 for all three averages, while Paper measures them over the last 1, 5 and 15
         * minutes.
         */
        @Override public double[] getTPS() { return new double[] {20, 20, 20}; }
        /**
         * A fixed number of milliseconds, while Paper measures the mean time of recent ticks.
         */
        @Override public double getAverageTickTime() { return 1.5; }

        @Override
        public Collection<? extends Player> getOnlinePlayers() {
            synchronized (online) {
                return List.copyOf(online.values());
            }
        }

        @Override
        public ScheduledTask runNow(Plugin owner, Consumer<ScheduledTask> body) {
            return async(owner, body, 0, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin owner, Consumer<ScheduledTask> body, long initialDelay, long period,
                                           TimeUnit unit) {
            return async(owner, body, initialDelay, period, unit);
        }
    }
}
