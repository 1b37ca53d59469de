/*
 * Builds the list of trust levels from configuration, ordered from the highest minimum points
 * down. It maps a player's stored trust points onto one of those levels to give a loan ceiling and
 * a localized rank name. Points live in the database; adding and removing both go through
 * `addTrustPoints` with a signed amount.
 */
package cz.midelin.manager;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.ConfigManager;
import cz.midelin.model.TrustLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TrustManager {

    private final MideLinPlugin plugin;
    private final List<TrustLevel> levels;

    public TrustManager(MideLinPlugin plugin) {
        this.plugin = plugin;
        this.levels = new ArrayList<>();
        reload();
    }

    public void reload() {
        // The list is cleared first so that repeated reloads replace the levels rather than append
        // to them.
        levels.clear();
        Map<String, ConfigManager.TrustLevelConfig> configLevels = plugin.getConfigManager().getTrustLevels();
        for (Map.Entry<String, ConfigManager.TrustLevelConfig> entry : configLevels.entrySet()) {
            levels.add(new TrustLevel(entry.getKey(), entry.getValue()));
        }
        // Sort by minPoints descending
        levels.sort(Comparator.comparingDouble(TrustLevel::getMinPoints).reversed());
    }

    public double getPoints(UUID uuid) {
        return plugin.getDatabase().getTrustPoints(uuid);
    }

    public void addPoints(UUID uuid, double amount) {
        plugin.getDatabase().addTrustPoints(uuid, amount);
    }

    public void removePoints(UUID uuid, double amount) {
        plugin.getDatabase().addTrustPoints(uuid, -amount);
    }

    /**
     * Returns the first level, scanning from the highest threshold, whose minimum the points
     * reach. With levels at 0, 100 and 500, a player with 250 points gets 100. A player below
     * every minimum falls back to the lowest level. The result is null only when no levels are
     * configured.
     */
    public TrustLevel getLevel(UUID uuid) {
        double points = getPoints(uuid);
        for (TrustLevel level : levels) {
            if (points >= level.getMinPoints()) return level;
        }
        return levels.isEmpty() ? null : levels.get(levels.size() - 1);
    }

    public double getMaxLoan(UUID uuid) {
        TrustLevel level = getLevel(uuid);
        // A player with no level at all is allowed a loan of 0.
        return level != null ? level.getMaxLoan() : 0;
    }

    public String getRankName(UUID uuid) {
        TrustLevel level = getLevel(uuid);
        if (level == null) return "N/A";
        return level.getName(plugin.getConfigManager().getLanguage());
    }

    public List<TrustLevel> getLevels() {
        // This is a read-only view of the live list, so it reflects later reloads.
        return Collections.unmodifiableList(levels);
    }
}
