/*
 * Runs the once-per-game-day economy update: reprices the exchange and broadcasts the news, pays
 * daily members, credits the two interval-based investment yields, rolls market events and
 * enforces loan penalties and bans. The run is gated by the stored last market game day, and the
 * interval payouts are further gated by the stored last processed epoch day. Those markers are
 * written to the database after the steps, which makes a repeated trigger harmless. The steps
 * share the active event type, read separately by each step, so an event scheduled or expired in
 * the event step only affects the next run's prices and payouts.
 */
package cz.midelin.scheduler;

import cz.midelin.MideLinPlugin;
import cz.midelin.model.Loan;
import cz.midelin.model.Stock;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class DailyTask extends BukkitRunnable {

    /**
     * Shared plugin handle; every step reads config, database, managers and messages through it.
     */
    private final MideLinPlugin plugin;
    /**
     * Unseeded generator used only for the estate yield percent, so unlike exchange prices that
     * percent is not reproducible for a given day.
     */
    private final Random random = new Random();
    /**
     * Volatile so a run started on another thread sees the flag set by one still in progress.
     */
    private volatile boolean running = false;

    public DailyTask(MideLinPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        if (running) {
            // Previous run is still in progress
            return;
        }
        // Cleared in the finally block, so an exception anywhere below cannot leave later runs
        // blocked.
        running = true;
        try {
            long gameDay = plugin.getMarketGameDay();
            long lastGameDay = plugin.getDatabase().getLastMarketGameDay();
            // Example: stored last game day 41, current 41 → nothing happens; current 42 → the
            // full pipeline runs once.
            if (gameDay <= lastGameDay) return;  // idempotentní — žádná změna = nic neprovádíme

            // Epoch day drives the per-member and per-interval bookkeeping, while the game day
            // drives prices, loan default timing and the main idempotence marker.
            long epochDay = plugin.getCurrentDay();

            try {
                // 1. Aktualizace burzovních cen (seeduje RNG podle gameDay)
                processExchangePrices(gameDay);
                // 2. Denní vyplácení Monkey Group
                processMonkeyPayout(epochDay);
                // The marker is set only after both interval payouts, so they share one
                // once-per-epoch-day guard independent of the game-day guard above.
                if (epochDay > plugin.getDatabase().getLastProcessedDay()) {
                    // 3. Dzin vynosy (každých N dnů)
                    processDzinPayout(epochDay);
                    // 4. Estate nájem (každých N dnů)
                    processEstatePayout(epochDay);
                    plugin.getDatabase().setLastProcessedDay(epochDay);
                }
                // 5. Tržní události
                processEvents(epochDay);
                // 6. Úvěry — foreclosure a penalizace overdue
                processLoans(epochDay, gameDay);
            } catch (Exception e) {
                // Any step failing skips the remaining steps for this run, but the game day is
                // still marked as done below, so that day is not retried.
                plugin.getLogger().severe("DailyTask error: " + e.getMessage());
                e.printStackTrace();
            }

            // Written outside the inner try so even a failed run advances the marker.
            plugin.getDatabase().setLastMarketGameDay(gameDay);
        } finally {
            running = false;
        }
    }

    /**
     * Pays each member at most once per epoch day, tracked per member, so a member added mid-day
     * or a second run on the same epoch day is handled without double payment.
     */
    private void processMonkeyPayout(long day) {
        double payout = plugin.getConfigManager().getMonkeyDailyPayout();
        String event = plugin.getEventManager().getActiveEventType();
        if ("INVESTMENT_BOOM".equals(event)) {
            // Example: base payout 100 with the default multiplier 2.0 → 200 per member.
            payout *= plugin.getConfigManager().getEventModifier("INVESTMENT_BOOM", "monkey_mult", 2.0);
        }

        List<UUID> members = plugin.getDatabase().getAllMonkeyMembers();
        for (UUID uuid : members) {
            long lastDay = plugin.getDatabase().getMonkeyLastPayoutDay(uuid);
            if (day > lastDay) {
                // The amount actually credited comes from tryEarn and may be lower than requested;
                // only a positive result is deposited and logged.
                double actual = plugin.tryEarn(uuid, payout);
                if (actual > 0) {
                    OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                    plugin.getVaultHook().deposit(player, actual);
                    plugin.getDatabase().addTransaction(uuid, "monkey_payout", actual, "Monkey Group denni vyplata");
                }
                // Recorded even when nothing was paid, so a zero result is not retried the same
                // day.
                plugin.getDatabase().setMonkeyLastPayoutDay(uuid, day);
            }
        }
    }

    /**
     * Reprices every stock and then sends each online player a news block built from the new
     * prices.
     */
    private void processExchangePrices(long gameDay) {
        String event = plugin.getEventManager().getActiveEventType();
        double eventMult = 1.0;
        if ("GROWTH".equals(event)) {
            eventMult = plugin.getConfigManager().getEventModifier("GROWTH", "exchange_mult", 1.1);
        } else if ("DECLINE".equals(event)) {
            eventMult = plugin.getConfigManager().getEventModifier("DECLINE", "exchange_mult", 0.9);
        } else if ("CRISIS".equals(event)) {
            eventMult = plugin.getConfigManager().getEventModifier("CRISIS", "exchange_mult", 0.7);
        } else if ("INVESTMENT_BOOM".equals(event)) {
            eventMult = plugin.getConfigManager().getEventModifier("INVESTMENT_BOOM", "exchange_mult", 1.2);
        }

        List<Stock> stocks = plugin.getExchangeManager().getAllStocks();
        // RNG seedováno gameDay → pro stejný herní den stejné ceny
        Random dayRandom = new Random(gameDay * 7919L);

        // The previous price is stored before the update so the news line can show the day's
        // change.
        for (Stock stock : stocks) {
            // Uložit současnou cenu jako předchozí pro news
            plugin.getDatabase().setStockPrevPrice(stock.id(), stock.currentPrice());

            // Každá akcie má asymetrický náhodný pohyb: 33% šance na nárůst, 66% na pokles
            double change = (dayRandom.nextDouble() * 1.5 - 1.0) * stock.volatility();
            // After doubling, change lies in [-2·vol, +0.5·vol); e.g. volatility 0.1 and a draw of
            // 0.5 give (0.75 − 1.0)·0.1 = −0.025, doubled to −0.05, so 100 becomes 95 before the
            // event multiplier.
            if (change < 0) change *= 2.0; // crash je silnější
            double newPrice = stock.currentPrice() * (1 + change) * eventMult;
            // Prices are floored at 1.0 and then capped at ten times the base price; the cap is
            // applied last.
            newPrice = Math.max(newPrice, 1.0);
            // Prevent explosive prices
            newPrice = Math.min(newPrice, stock.basePrice() * 10.0);
            plugin.getDatabase().updateStockPrice(stock.id(), newPrice);
        }

        // Denní novinky na burze
        stocks = plugin.getExchangeManager().getAllStocks();
        // With no one online, the news block is skipped entirely, but prices were still updated.
        Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        if (!players.isEmpty()) {
            Component header = plugin.getMessageManager().get("news.header");
            Component footer = plugin.getMessageManager().get("news.footer");
            for (Player p : players) {
                p.sendMessage(header);
                // Herní eventy jako přidané depeše nahoře
                if (event != null) {
                    // Active-event dispatches come from a message list keyed by the event type and
                    // appear above the stock line.
                    for (Component line : plugin.getMessageManager().getList("news." + event)) {
                        p.sendMessage(line);
                    }
                }
                // Jeden řádek s výsledky všech akcií
                StringBuilder sb = new StringBuilder("<gold><bold>📊 Burza:</bold></gold>");
                for (Stock stock : stocks) {
                    double pct = stock.changePercent();
                    sb.append("  ");
                    // Changes under 0.05% in either direction are shown as a flat 0.0% in gray
                    // rather than a signed, rounded value.
                    if (Math.abs(pct) < 0.05) {
                        sb.append("<gray>").append(stock.id())
                                .append(" ▬ 0.0%</gray>");
                    } else if (pct > 0.0) {
                        sb.append("<green>").append(stock.id())
                                .append(" ▲ +").append(String.format("%.1f", pct)).append("%</green>");
                    } else {
                        sb.append("<red>").append(stock.id())
                                .append(" ▼ ").append(String.format("%.1f", pct)).append("%</red>");
                    }
                }
                p.sendMessage(MiniMessage.miniMessage().deserialize(sb.toString()));
                p.sendMessage(footer);
            }
        }
    }

    /**
     * Credits yield to each investor's stored earnings instead of depositing money; runs only on
     * epoch days divisible by the configured interval, and an interval of 0 would throw, which run
     * catches and logs.
     */
    private void processDzinPayout(long day) {
        int interval = plugin.getConfigManager().getDzinPayoutIntervalDays();
        if (day % interval != 0) return;

        double percent = plugin.getConfigManager().getDzinPayoutPercent();
        String event = plugin.getEventManager().getActiveEventType();
        if ("GROWTH".equals(event)) {
            // Example: 2% base with the default GROWTH multiplier 1.15 gives 2.3%, so a principal
            // of 1000 earns 23.
            percent *= plugin.getConfigManager().getEventModifier("GROWTH", "dzin_mult", 1.15);
        } else if ("DECLINE".equals(event)) {
            percent *= plugin.getConfigManager().getEventModifier("DECLINE", "dzin_mult", 0.85);
        }

        List<UUID> investors = plugin.getDatabase().getAllDzinInvestors();
        for (UUID uuid : investors) {
            Map<String, Object> inv = plugin.getDatabase().getDzinInvestment(uuid);
            // Missing fields count as 0.0; stored values must be Double for the cast to succeed.
            double principal = (double) inv.getOrDefault("principal", 0.0);
            double currentEarnings = (double) inv.getOrDefault("earnings", 0.0);
            double payout = principal * percent / 100.0;
            plugin.getDatabase().updateDzinEarnings(uuid, currentEarnings + payout);
            plugin.getDatabase().addTransaction(uuid, "dzin_payout", payout,
                    "Dzin vynos (" + String.format("%.1f", percent) + "%)");
        }
    }

    /**
     * Same interval rule as the other yield, but the percent is drawn once per payout day and
     * applied to every investor alike.
     */
    private void processEstatePayout(long day) {
        int interval = plugin.getConfigManager().getEstatePayoutIntervalDays();
        if (day % interval != 0) return;

        double minPct = plugin.getConfigManager().getEstateMinPercent();
        double maxPct = plugin.getConfigManager().getEstateMaxPercent();
        String event = plugin.getEventManager().getActiveEventType();
        // The crisis check comes before the random draw, so no percent is chosen and nothing is
        // logged that day.
        if ("CRISIS".equals(event)) return; // No payout during crisis

        // Bonus for certain events
        if ("GROWTH".equals(event)) { minPct += 2; maxPct += 2; }
        // GROWTH and INVESTMENT_BOOM each shift both bounds by two points; e.g. a 3–5% range
        // becomes 5–7%.
        if ("INVESTMENT_BOOM".equals(event)) { minPct += 2; maxPct += 2; }

        // Random between min and max
        double percent = minPct + random.nextDouble() * (maxPct - minPct);

        List<UUID> investors = plugin.getDatabase().getAllEstateInvestors();
        for (UUID uuid : investors) {
            Map<String, Object> inv = plugin.getDatabase().getEstateInvestment(uuid);
            double principal = (double) inv.getOrDefault("principal", 0.0);
            double currentEarnings = (double) inv.getOrDefault("earnings", 0.0);
            double payout = principal * percent / 100.0;
            plugin.getDatabase().updateEstateEarnings(uuid, currentEarnings + payout);
            plugin.getDatabase().addTransaction(uuid, "estate_payout", payout,
                    "Bibi Estate najem (" + String.format("%.1f", percent) + "%)");
        }
    }

    /**
     * Schedules a new event when due, expires an outdated one, and broadcasts news only if the
     * active type changed.
     */
    private void processEvents(long day) {
        // Captured before scheduling and expiry so that either change is detected by the
        // comparison below.
        String prevEvent = plugin.getEventManager().getActiveEventType();
        // Schedule a new event when due
        if (plugin.getEventManager().shouldScheduleEvent()) {
            plugin.getEventManager().scheduleEvent();
        }

        // Expire old events
        String active = plugin.getEventManager().getActiveEventType();
        if (active != null) {
            long expiry = plugin.getDatabase().getEventExpiry();
            // Strict comparison keeps the event active through its expiry day and clears it the
            // day after.
            if (day > expiry) {
                plugin.getDatabase().clearActiveEvent();
                active = null;
            }
        }

        // Broadcast news when the active event changes
        String currentEvent = (active != null) ? active : "none";
        // Null is mapped to "none" so clearing an event looks up a "news.none" message list.
        String prevEventStr = (prevEvent != null) ? prevEvent : "none";
        if (!currentEvent.equals(prevEventStr)) {
            List<Component> news = plugin.getMessageManager().getList("news." + currentEvent);
            // An empty message list for the new state suppresses the broadcast.
            if (!news.isEmpty()) {
                Component header = plugin.getMessageManager().get("news.header");
                Component footer = plugin.getMessageManager().get("news.footer");
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.sendMessage(header);
                    for (Component line : news) {
                        p.sendMessage(line);
                    }
                    p.sendMessage(footer);
                }
            }
        }
    }

    /**
     * Works from the loan snapshot taken at the start; foreclosure does not stop the overdue
     * checks for the same loan below.
     */
    private void processLoans(long epochDay, long gameDay) {
        List<Loan> activeLoans = plugin.getLoanManager().getActiveLoans();
        for (Loan loan : activeLoans) {
            UUID uuid = loan.playerUuid();
            int loanId = loan.id();
            double remaining = loan.remainingDebt();

            // Foreclosure při překročení prahu dluhu
            if (remaining >= plugin.getConfigManager().getForeclosureThreshold()) {
                OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                plugin.getLoanManager().applyForeclosure(player, 0.0);
            }

            // Overdue penalty: -10 trust za epochální den po deadlinu
            if (loan.isOverdue(epochDay)) {
                // A value of 0 or less means no default streak is running; the start is stored as
                // a game day because the ban threshold below is measured in game days.
                long defaultStart = plugin.getDatabase().getLoanDefaultStartDay(loanId);
                if (defaultStart <= 0) {
                    // První overdue den — ulož gameDay pro bankovní ban check
                    plugin.getDatabase().setLoanDefaultStartDay(loanId, gameDay);
                    defaultStart = gameDay;
                }
                // Penalizuj maximálně jednou za epochální den
                long penaltyDay = plugin.getDatabase().getLoanPenaltyDay(loanId);
                // The penalty day is shared with ReminderTask, so the two tasks together deduct
                // trust at most once per loan per epoch day.
                if (epochDay > penaltyDay) {
                    plugin.getTrustManager().removePoints(uuid, 10.0);
                    plugin.getDatabase().setLoanPenaltyDay(loanId, epochDay);
                }

                // Bankovní ban: 1008 herních dnů po prvním dni nepřerušeného overdue
                if (defaultStart > 0 && (gameDay - defaultStart) >= 1008
                        && !plugin.getDatabase().isBankBanned(uuid)) {
                    // Force-zavři všechny aktivní investice hráče
                    plugin.getDatabase().closeAllInvestments(uuid);
                    // Guarded by isBankBanned so investments are closed and the ban logged only
                    // once per player.
                    plugin.getDatabase().setBankBanned(uuid, true);
                    plugin.getLogger().info("Player " + uuid + " banned from bank (7 days overdue).");
                }
            } else {
                // Úvěr je opět v pořádku: příští overdue začíná nový odpočet
                plugin.getDatabase().setLoanDefaultStartDay(loanId, 0);
            }
        }
    }
}
