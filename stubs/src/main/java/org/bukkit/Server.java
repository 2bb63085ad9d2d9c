// Stand-in of the Paper API for the test host: the server behind Bukkit's static calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    int getPort();
    Component motd();
    PluginManager getPluginManager();
    Collection<? extends Player> getOnlinePlayers();
    AsyncScheduler getAsyncScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    OfflinePlayer getOfflinePlayerIfCached(String name);
    Player getPlayerExact(String name);
    String getName();
    String getMinecraftVersion();
    double[] getTPS();
    double getAverageTickTime();
}
