// Stand-in for the Paper/Bukkit API: a command declared in a plugin.yml.
package org.bukkit.command;

public final class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name) { super(name); }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    /**
     * Null until setExecutor here; Bukkit starts it as the owning plugin.
     */
    public CommandExecutor getExecutor() { return executor; }
}
