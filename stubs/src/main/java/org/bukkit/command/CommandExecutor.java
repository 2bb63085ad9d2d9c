// Stand-in of the Paper API for the test host: runs a plug-in command; false shows its usage.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
