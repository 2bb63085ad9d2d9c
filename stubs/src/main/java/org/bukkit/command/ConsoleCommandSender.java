// Stand-in of the Paper API for the test host: the server console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
