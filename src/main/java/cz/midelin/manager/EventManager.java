/*
 * Decides when a random market event starts, and starts it. Its state lives in the database: the
 * active event with its end day, and the day the last event began, compared with the plugin's day
 * counter. scheduleEvent does no checks of its own, so a caller is expected to ask
 * shouldScheduleEvent first.
 */
package cz.midelin.manager;

import cz.midelin.MideLinPlugin;

import java.util.Random;

public class EventManager {

    private static final String[] EVENT_TYPES = {"GROWTH", "DECLINE", "CRISIS", "INVESTMENT_BOOM", "SUBSIDY"};

    private final MideLinPlugin plugin;
    private final Random random = new Random();

    public EventManager(MideLinPlugin plugin) {
        this.plugin = plugin;
    }

    public String getActiveEventType() {
        return plugin.getDatabase().getActiveEvent();
    }

    /**
     * Nová událost přijde mezi interval_min_days a interval_max_days od poslední; při maximu jistě.
     */
    public boolean shouldScheduleEvent() {
        if (getActiveEventType() != null) return false;
        long daysSince = plugin.getCurrentDay() - plugin.getDatabase().getLastEventDay();
        int min = plugin.getConfigManager().getEventIntervalMin();
        int max = plugin.getConfigManager().getEventIntervalMax();
        if (daysSince < min) return false;
        if (daysSince >= max) return true;
        // Example with min 3 and max 7: at five days the test is nextInt(3) == 0, a one-in-three
        // chance; at six days it is one in two; at seven days it is always true.
        return random.nextInt((int) (max - daysSince) + 1) == 0;
    }

    public void scheduleEvent() {
        long today = plugin.getCurrentDay();
        String event = EVENT_TYPES[random.nextInt(EVENT_TYPES.length)];
        // The event ends on today plus the configured duration. The last-event day is set to
        // today, which restarts the interval count.
        plugin.getDatabase().setActiveEvent(event, today + plugin.getConfigManager().getEventDurationDays());
        plugin.getDatabase().setLastEventDay(today);
        plugin.getLogger().info("Market event started: " + event);
    }
}
