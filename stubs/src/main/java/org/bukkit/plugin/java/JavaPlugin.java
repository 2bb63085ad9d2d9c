// Stand-in of the Paper API for the test host: a plug-in's main class, created by the host's load().
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private record Init(PluginDescriptionFile description, File dataFolder, ClassLoader loader, Logger logger) {
    }

    private static final ThreadLocal<Init> NEXT = new ThreadLocal<>();

    private final Init init;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    /**
     * Reads what load() put in this thread's slot, so the class can only be made through load();
     * Bukkit's JavaPlugin instead needs its plugin class loader, and it too throws
     * IllegalStateException when made any other way.
     */
    protected JavaPlugin() {
        init = NEXT.get();
        if (init == null) throw new IllegalStateException("a plug-in is created by the host");
        for (var name : init.description().getCommands()) {
            // Commands are fixed here from the description and keyed in lower case, while Bukkit's
            // getCommand looks them up in the server's command map.
            commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name));
        }
    }

    /** Host side: creates plugin.yml's main class through `loader`. */
    public static JavaPlugin load(PluginDescriptionFile description, File dataFolder, ClassLoader loader,
                                  Logger logger) throws ReflectiveOperationException {
        NEXT.set(new Init(description, dataFolder, loader, logger));
        try {
            var constructor = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } finally {
            NEXT.remove();
        }
    }

    public void onEnable() { }
    public void onDisable() { }

    @Override public PluginDescriptionFile getDescription() { return init.description(); }
    @Override public File getDataFolder() { return init.dataFolder(); }
    @Override public Logger getLogger() { return init.logger(); }

    /** A file of the plug-in's jar, or null. */
    public InputStream getResource(String name) {
        return init.loader().getResourceAsStream(name);
    }

    /** The command of plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        var file = new File(getDataFolder(), "config.yml").toPath();
        if (Files.exists(file)) return;
        try (var in = getResource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("config.yml is not in the plug-in jar");
            Files.createDirectories(file.getParent());
            Files.copy(in, file);
        } catch (IOException failed) {
            getLogger().log(Level.SEVERE, "could not save config.yml", failed);
        }
    }

    public synchronized FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads the data folder's config.yml, with the jar's copy as defaults. */
    public synchronized void reloadConfig() {
        var file = new File(getDataFolder(), "config.yml").toPath();
        config = new YamlConfiguration();
        try (Reader reader = Files.isRegularFile(file) ? Files.newBufferedReader(file) : Reader.nullReader();
             var defaults = getResource("config.yml")) {
            config = YamlConfiguration.loadConfiguration(reader);
            if (defaults != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        } catch (IOException failed) {
            getLogger().log(Level.SEVERE, "could not read config.yml", failed);
        }
    }
}
