// Stand-in for the Paper/Bukkit API: a player who may be offline.
package org.bukkit;

import java.util.UUID;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
}
