/*
 * Bukkit entry point: onEnable writes the default config if needed, reads the Settings, builds and
 * starts the Golem with the texts for the configured language, and then binds /golem. onDisable
 * stops the Golem only if onEnable got far enough to create it.
 */
package dev.dormevo.golem;

import org.bukkit.plugin.java.JavaPlugin;

/** Главный класс плагина: настройки, тексты, Golem и команда /golem. */
public final class GolemPlugin extends JavaPlugin {
    Golem golem;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        var settings = Settings.read(getConfig());
        golem = new Golem(this, settings, Messages.load(this, settings.language()));
        golem.start();
        var command = getCommand("golem");
        // getCommand returns null when plugin.yml does not declare the command; the executor is
        // then skipped.
        if (command != null) command.setExecutor(new GolemCommand(this));
    }

    @Override
    public void onDisable() {
        if (golem != null) golem.stop();
    }

    /** /golem reload: config.yml и тексты читаются заново. */
    void reload() {
        reloadConfig();
        var settings = Settings.read(getConfig());
        golem.reload(settings, Messages.load(this, settings.language()));
    }
}
