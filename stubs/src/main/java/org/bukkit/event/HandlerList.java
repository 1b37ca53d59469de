// Stand-in for the Paper/Bukkit API: the registered handlers.
package org.bukkit.event;

import cz.midelin.standin.StandinPluginManager;
import org.bukkit.Bukkit;

public class HandlerList {
    /** Removes every handler of this listener from the current server. */
    public static void unregisterAll(Listener listener) {
        if (Bukkit.getServer() != null && Bukkit.getServer().getPluginManager() instanceof StandinPluginManager manager) {
            manager.unregisterAll(listener);
        }
    }
}
