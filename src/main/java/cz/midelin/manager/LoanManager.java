/*
 * Issues, repays and forecloses player loans, keeping at most one active loan per player in the
 * database and moving money through the Vault hook. takeLoan limits the amount by the trust-based
 * maximum and by the active event: SUBSIDY lowers interest and CRISIS caps the amount. It then
 * stores a Loan whose debt is the principal plus flat interest. The three public pay methods all
 * lead into payAmount, which sizes the payment, withdraws it, records the repayment, and then
 * either closes the loan or moves the due day forward. Repaid money earns trust points, and days
 * are counted in the units returned by plugin.getCurrentDay.
 */
package cz.midelin.manager;

import cz.midelin.MideLinPlugin;
import cz.midelin.model.Loan;

import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public class LoanManager {

    private final MideLinPlugin plugin;
    /**
     * Trust points earned per currency unit repaid: repaying 50000 earns 5 points.
     */
    static final double TRUST_POINTS_PER_KC = 0.0001;

    public LoanManager(MideLinPlugin plugin) {
        this.plugin = plugin;
    }

    public Loan getActiveLoan(UUID uuid) {
        return plugin.getDatabase().getActiveLoan(uuid);
    }

    public boolean hasActiveLoan(UUID uuid) {
        return plugin.getDatabase().hasActiveLoan(uuid);
    }

    public double getMinPayment(Loan loan) {
        return loan.minPayment(plugin.getConfigManager().getMinPaymentPercent());
    }

    public String takeLoan(OfflinePlayer player, double amount) {
        UUID uuid = player.getUniqueId();
        if (plugin.getBlacklistManager().isBlacklisted(uuid)) return "blacklisted";

        // The active-loan check runs before any limit is computed.
        if (hasActiveLoan(uuid)) return "has_active";

        TrustManager trust = plugin.getTrustManager();
        double maxLoan = trust.getMaxLoan(uuid);
        if (amount <= 0) return "amount_too_low";
        if (amount > maxLoan) return "exceeds_max";

        String eventType = plugin.getEventManager().getActiveEventType();
        double interest = plugin.getConfigManager().getLoanDefaultInterest();
        if ("SUBSIDY".equals(eventType)) {
            // For example, a default interest of 10 with a reduction of 5 gives 5 percent. The
            // result is floored at 1 percent so a large reduction cannot make it zero or negative.
            interest -= plugin.getConfigManager().getEventModifier("SUBSIDY", "loan_interest_reduction", 5.0);
            if (interest < 1) interest = 1;
        }

        if ("CRISIS".equals(eventType)) {
            // 100000.0 is passed as the default value for the crisis cap.
            double maxCrisis = plugin.getConfigManager().getEventModifier("CRISIS", "max_loan_limit", 100000.0);
            if (amount > maxCrisis) return "crisis_limit";
        }

        // Flat interest is added once: borrowing 20000 at 8 percent creates a debt of 21600, which
        // starts as both the total and the remaining amount.
        double totalAmount = amount + (amount * interest / 100.0);
        long currentDay = getCurrentDay();
        long nextDue = currentDay + 30;

        Loan loan = new Loan(0, uuid, amount, interest, totalAmount, totalAmount, nextDue, true);
        // The database assigns the loan id and returns it; -1 signals that the insert failed.
        int loanId = plugin.getDatabase().createLoan(loan);
        if (loanId == -1) return "error";

        // The loan row exists before any money is paid out, so a failed deposit closes it again.
        if (!plugin.getVaultHook().deposit(player, amount)) {
            plugin.getDatabase().closeLoan(loanId);
            return "error";
        }

        plugin.getDatabase().addTransaction(uuid, "loan_taken", amount,
                "Pujcka - " + String.format("%.0f", amount) + " " + plugin.getConfigManager().getCurrency());
        return "success";
    }

    public String payMin(OfflinePlayer player) {
        return payAmount(player, null, false);
    }

    public String payMultiple(OfflinePlayer player, int multiplier) {
        return payAmount(player, (double) multiplier, true);
    }

    public String payCustom(OfflinePlayer player, double amount) {
        return payAmount(player, amount, false);
    }

    /**
     * A null amount means the minimum payment. Otherwise the multiplier flag decides whether the
     * value multiplies the minimum or is an exact custom amount. Each branch also sets how many
     * days the due date moves.
     */
    private String payAmount(OfflinePlayer player, Double customAmountOrMultiplier, boolean multiplier) {
        UUID uuid = player.getUniqueId();
        Loan loan = getActiveLoan(uuid);
        if (loan == null) return "no_loan";

        double minPmt = getMinPayment(loan);
        double payAmount;
        int extraDays;

        if (customAmountOrMultiplier == null) {
            payAmount = minPmt;
            extraDays = 1;
        } else if (multiplier) {
            // multiplier
            int mult = customAmountOrMultiplier.intValue();
            payAmount = minPmt * mult;
            extraDays = mult;
        } else {
            payAmount = customAmountOrMultiplier;
            // A custom payment buys whole minimum-payment days. With a minimum of 500, paying 1800
            // gives 3 days, and paying 300 gives floor 0, which is raised to 1.
            extraDays = (int) Math.floor(payAmount / minPmt);
            if (extraDays < 1) extraDays = 1;
        }

        // The payment is clamped to the remaining debt, so an oversized payment never withdraws
        // more than is owed.
        if (payAmount > loan.remainingDebt()) {
            payAmount = loan.remainingDebt();
        }

        if (!plugin.getVaultHook().has(player, payAmount)) return "no_money";
        if (!plugin.getVaultHook().withdraw(player, payAmount)) return "error";

        try {
            plugin.getDatabase().addRepayment(loan.id(), uuid, payAmount);
        } catch (Exception e) {
            plugin.getVaultHook().deposit(player, payAmount);
            return "error";
        }

        double newRemaining = loan.remainingDebt() - payAmount;
        long currentDay = getCurrentDay();

        // The 0.01 tolerance lets a leftover fraction from floating-point arithmetic still close
        // the loan.
        if (newRemaining <= 0.01) {
            plugin.getDatabase().closeLoan(loan.id());
            plugin.getTrustManager().addPoints(uuid, payAmount * TRUST_POINTS_PER_KC);
            plugin.getDatabase().addTransaction(uuid, "loan_fully_paid", payAmount,
                    "Pujcka kompletne splacena");
            return "paid_off";
        }

        // The due day advances from the later of the stored due day and today, capped at 30 days
        // ahead. With due 40, today 35 and 3 days, it becomes 43; if the loan is overdue, with due
        // 30 and today 35, it becomes 38.
        long nextDue = Math.min(Math.max(loan.nextDueDay(), currentDay) + extraDays, currentDay + 30);
        Loan updated = new Loan(loan.id(), uuid, loan.amount(), loan.interestRate(),
                loan.totalAmount(), newRemaining, nextDue, true);
        plugin.getDatabase().updateLoan(updated);
        plugin.getTrustManager().addPoints(uuid, payAmount * TRUST_POINTS_PER_KC);

        String transDesc = customAmountOrMultiplier == null ? "Minimalni splatka pujcky"
                : !multiplier ? "Mimoradna splatka pujcky"
                : "Navysena splatka pujcky";
        plugin.getDatabase().addTransaction(uuid, "loan_repayment", payAmount, transDesc);
        return "success";
    }

    public String payOffAll(OfflinePlayer player) {
        UUID uuid = player.getUniqueId();
        Loan loan = getActiveLoan(uuid);
        if (loan == null) return "no_loan";

        // The whole remaining debt is taken in one withdrawal, with no minimum-payment arithmetic.
        double amount = loan.remainingDebt();
        if (!plugin.getVaultHook().has(player, amount)) return "no_money";
        if (!plugin.getVaultHook().withdraw(player, amount)) return "error";

        try {
            plugin.getDatabase().addRepayment(loan.id(), uuid, amount);
        } catch (Exception e) {
            plugin.getVaultHook().deposit(player, amount);
            return "error";
        }
        plugin.getDatabase().closeLoan(loan.id());
        plugin.getTrustManager().addPoints(uuid, amount * TRUST_POINTS_PER_KC);
        plugin.getDatabase().addTransaction(uuid, "loan_fully_paid", amount,
                "Pujcka kompletne splacena najednou");
        return "paid_off";
    }

    public void applyForeclosure(OfflinePlayer player, double earnedAmount) {
        UUID uuid = player.getUniqueId();
        Loan loan = getActiveLoan(uuid);
        if (loan == null) return;

        double remaining = loan.remainingDebt();
        // Foreclosure applies only when the remaining debt is at or above the configured
        // threshold.
        if (remaining < plugin.getConfigManager().getForeclosureThreshold()) return;

        double vaultBalance = plugin.getVaultHook().getBalance(player);
        // For example, a balance of 4000 at 25 percent takes 1000, which is then capped at the
        // remaining debt.
        double take = vaultBalance * plugin.getConfigManager().getForeclosurePercent() / 100.0;
        take = Math.min(take, remaining);
        if (take <= 0) return;
        // If the balance check fails for the computed share, the whole balance is taken instead.
        if (!plugin.getVaultHook().has(player, take)) {
            // Try all available
            take = vaultBalance;
        }
        if (take <= 0) return;

        if (!plugin.getVaultHook().withdraw(player, take)) return;
        plugin.getDatabase().addRepayment(loan.id(), uuid, take);
        plugin.getDatabase().addTransaction(uuid, "foreclosure", take,
                "Exekuce - automaticka splatka");

        double newRemaining = remaining - take;
        // Trust points are awarded only when foreclosure clears the debt; otherwise the loan stays
        // open and becomes due the next day.
        if (newRemaining <= 0.01) {
            plugin.getDatabase().closeLoan(loan.id());
            plugin.getTrustManager().addPoints(uuid, take * TRUST_POINTS_PER_KC);
        } else {
            long currentDay = getCurrentDay();
            Loan updated = new Loan(loan.id(), uuid, loan.amount(), loan.interestRate(),
                    loan.totalAmount(), newRemaining, currentDay + 1, true);
            plugin.getDatabase().updateLoan(updated);
        }
    }

    public List<Loan> getActiveLoans() {
        return plugin.getDatabase().getActiveLoans();
    }

    public long getCurrentDay() {
        return plugin.getCurrentDay();
    }
}
