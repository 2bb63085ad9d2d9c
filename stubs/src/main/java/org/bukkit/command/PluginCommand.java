// Stand-in of the Paper API for the test host: a command of plugin.yml, run by its executor.
package org.bukkit.command;

public final class PluginCommand extends Command {
    private volatile CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** Host side: false when there is no executor or it answered false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        var e = executor;
        // No permission check or usage message here, unlike Bukkit.
        return e != null && e.onCommand(sender, this, label, args);
    }
}
