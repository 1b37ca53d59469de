/*
 * Periodically reminds online borrowers about their loans: an overdue notice with a trust penalty,
 * a reminder shortly before the due day, and a foreclosure warning when the debt reaches the
 * configured threshold. Offline players are skipped; the penalty guard uses the same per-loan
 * penalty day that DailyTask writes.
 */
package cz.midelin.scheduler;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.MessageManager;
import cz.midelin.model.Loan;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ReminderTask extends BukkitRunnable {

    private final MideLinPlugin plugin;

    public ReminderTask(MideLinPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        long currentDay = plugin.getCurrentDay();
        // A current day of 0 or less skips the whole pass.
        if (currentDay <= 0) return;

        List<Loan> activeLoans = plugin.getLoanManager().getActiveLoans();
        for (Loan loan : activeLoans) {
            Player player = Bukkit.getPlayer(loan.playerUuid());
            if (player == null || !player.isOnline()) continue;

            double remaining = loan.remainingDebt();
            double minPmt = plugin.getLoanManager().getMinPayment(loan);

            // Overdue takes precedence, so an overdue loan never also gets the due-soon reminder.
            if (loan.isOverdue(currentDay)) {
                player.sendMessage(plugin.getMessageManager().get("loan.overdue",
                        MessageManager.tag("amount", remaining),
                        MessageManager.tag("min", minPmt)));
                // Penalizuj maximálně jednou za epochální den, společně s DailyTask (ten platí i pro offline hráče)
                if (currentDay > plugin.getDatabase().getLoanPenaltyDay(loan.id())) {
                    plugin.getTrustManager().removePoints(loan.playerUuid(), 10.0);
                    plugin.getDatabase().setLoanPenaltyDay(loan.id(), currentDay);
                }
            } else if (currentDay >= loan.nextDueDay() - 1) {
                player.sendMessage(plugin.getMessageManager().get("loan.reminder",
                        MessageManager.tag("amount", remaining),
                        MessageManager.tag("min", minPmt)));
            }

            // Foreclosure warning
            if (remaining >= plugin.getConfigManager().getForeclosureThreshold()) {
                player.sendMessage(plugin.getMessageManager().get("loan.foreclosure",
                        MessageManager.tag("threshold", plugin.getConfigManager().getForeclosureThreshold()),
                        MessageManager.tag("percent", plugin.getConfigManager().getForeclosurePercent())));
            }
        }
    }
}
