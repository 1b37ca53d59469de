/*
 * Answers blacklist checks from two database flags, the admin blacklist and the bank ban, and
 * changes only the first. Each change is logged as a zero-amount transaction that names the admin.
 */
package cz.midelin.manager;

import cz.midelin.MideLinPlugin;

import java.util.UUID;

public class BlacklistManager {

    private final MideLinPlugin plugin;

    public BlacklistManager(MideLinPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Blacklist od admina nebo bankovní ban za nesplácený úvěr (DailyTask).
     */
    public boolean isBlacklisted(UUID uuid) {
        return plugin.getDatabase().isBlacklisted(uuid) || plugin.getDatabase().isBankBanned(uuid);
    }

    /**
     * Only the admin flag is cleared, so after unblacklisting, isBlacklisted stays true while the
     * bank ban is set.
     */
    public void setBlacklisted(UUID uuid, boolean blacklisted, String adminName) {
        plugin.getDatabase().setBlacklisted(uuid, blacklisted);
        plugin.getDatabase().addTransaction(uuid, blacklisted ? "blacklist" : "unblacklist", 0,
                (blacklisted ? "Blacklist" : "Unblacklist") + " adminem " + adminName);
    }
}
