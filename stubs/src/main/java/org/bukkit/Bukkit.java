// Stand-in of the Paper API for the test host: static calls go to the server the host sets.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** Host side: the server of the running host (a later host replaces an earlier one). */
    public static void setServer(Server server) {
        // A later call silently replaces the earlier server, whereas the real Bukkit.setServer
        // throws UnsupportedOperationException once a server is set.
        Bukkit.server = server;
    }

    public static int getPort() { return server.getPort(); }
    public static Component motd() { return server.motd(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static String getName() { return server.getName(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static double[] getTPS() { return server.getTPS(); }
    public static double getAverageTickTime() { return server.getAverageTickTime(); }
}
