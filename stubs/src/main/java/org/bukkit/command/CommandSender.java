// Stand-in for the Paper/Bukkit API: who runs a command.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.ServerOperator;

public interface CommandSender extends Audience, ServerOperator {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
}
