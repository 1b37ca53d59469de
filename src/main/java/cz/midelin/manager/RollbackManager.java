/*
 * Undoes one logged transaction by its type. It moves money back between the player's wallet
 * (through the vault hook) and the bank, loan, portfolio, investment and trust records in the
 * database. `revertTransaction` is the only entry point and dispatches to one private revert
 * method per type. Each revert method returns a status string. Only "success" or "noop" leads to
 * the original row being marked reverted and a compensating "revert_" transaction being logged.
 * Every other status leaves the transaction unmarked, so an admin can try again later.
 */
package cz.midelin.manager;

import cz.midelin.MideLinPlugin;
import cz.midelin.model.Loan;
import cz.midelin.model.Stock;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class RollbackManager {

    /**
     * Source of the database, bank, vault hook, loan, exchange and trust services used by every
     * revert method.
     */
    private final MideLinPlugin plugin;

    public RollbackManager(MideLinPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Revertuje transakci a vrátí peníze/assets.
     * @return "success", "noop", "already_reverted", "cannot_revert", "insufficient_funds", nebo key chyby
     */
    public String revertTransaction(UUID playerUuid, int txId, String type, double amount,
                                     String description, String adminName) {
        // Kontrola double revert
        if (plugin.getDatabase().isTransactionReverted(txId)) {
            // Returned before any money moves, so rolling back the same id twice changes nothing
            // the second time.
            return "already_reverted";
        }

        // Resolved by UUID so the rollback also works while the player is offline; the wallet
        // operations below act on this handle.
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerUuid);
        String result;

        // "check_issued", "blacklist" and "unblacklist" give "noop", so they are still marked
        // reverted and logged below; "dzin_close", "estate_close" and unrecognised types return
        // without any change.
        switch (type) {
            case "deposit" -> result = revertDeposit(player, amount);
            case "withdraw" -> result = revertWithdraw(player, amount);
            case "transfer_to_vault" -> result = revertTransferToVault(player, amount);
            case "loan_taken" -> result = revertLoanTaken(player, amount);
            case "loan_repayment" -> result = revertLoanRepayment(player, amount);
            case "loan_fully_paid" -> result = revertLoanFullyPaid(player, amount);
            case "foreclosure" -> result = revertForeclosure(player, amount);
            case "stock_buy" -> result = revertStockBuy(player, amount, description);
            case "stock_sell" -> result = revertStockSell(player, amount, description);
            case "check_issued" -> result = "noop"; // Ztracený šek je ztracený
            case "check_redeemed" -> result = revertCheckRedeemed(player, amount);
            case "dzin_create" -> result = revertDzinCreate(player, amount);
            case "dzin_close" -> result = "cannot_revert";
            case "dzin_withdraw" -> result = revertDzinWithdraw(player, amount);
            case "dzin_payout" -> result = revertDzinPayout(player, amount);
            case "monkey_join" -> result = revertMonkeyJoin(player, amount);
            case "monkey_payout" -> result = revertMonkeyPayout(player, amount);
            case "estate_create" -> result = revertEstateCreate(player, amount);
            case "estate_close" -> result = "cannot_revert";
            case "estate_withdraw" -> result = revertEstateWithdraw(player, amount);
            case "estate_payout" -> result = revertEstatePayout(player, amount);
            case "blacklist" -> result = "noop"; // Admin akce, nevracíme
            case "unblacklist" -> result = "noop";
            default -> result = "unknown_type";
        }

        // Failure statuses such as "insufficient_funds", "cannot_parse" or "stock_not_found" skip
        // this block, so the transaction stays revertable.
        if ("success".equals(result) || "noop".equals(result)) {
            // Označit jako reverted
            plugin.getDatabase().setTransactionReverted(txId,
                    "Rollbacknuto adminem " + adminName);

            // Záznam reverze jako nové transakce
            plugin.getDatabase().addTransaction(playerUuid, "revert_" + type, -amount,
                    "Revert transakce #" + txId + " (" + description + ")");

            // The log line uses the player's name, while the database records above use the UUID.
            plugin.getLogger().info("Rollback: #" + txId + " (" + type + ") pro " +
                    player.getName() + " od " + adminName);
        }

        return result;
    }

    // === Revert metody ===

    private String revertDeposit(OfflinePlayer player, double amount) {
        // Stáhnout zpět z účtu do peněženky
        if (plugin.getBankManager().getBalance(player.getUniqueId()) < amount) {
            // The bank balance is checked before anything changes, so a failed revert leaves both
            // bank and wallet untouched.
            return "insufficient_funds";
        }
        plugin.getDatabase().adjustBankBalance(player.getUniqueId(), -amount);
        // The bank is debited first and the same amount then goes to the wallet, reversing the
        // original deposit.
        plugin.getVaultHook().deposit(player, amount);
        return "success";
    }

    private String revertWithdraw(OfflinePlayer player, double amount) {
        // Vrátit zpět z peněženky na účet
        if (!plugin.getVaultHook().withdraw(player, amount)) {
            // The wallet withdraw reports false when it cannot take the amount; the bank is then
            // not credited.
            return "insufficient_funds";
        }
        plugin.getDatabase().adjustBankBalance(player.getUniqueId(), amount);
        return "success";
    }

    private String revertTransferToVault(OfflinePlayer player, double amount) {
        // This only credits the wallet, with no balance check and no bank adjustment.
        plugin.getVaultHook().deposit(player, amount);
        return "success";
    }

    private String revertLoanTaken(OfflinePlayer player, double amount) {
        // The loan money is taken from the wallet first, so a player who cannot pay it back keeps
        // the loan record unchanged.
        if (!plugin.getVaultHook().withdraw(player, amount)) {
            return "insufficient_funds";
        }
        // Odečíst dluh i s úrokem, který úvěr přidal; úvěr bez dluhu se uzavře
        Loan loan = plugin.getLoanManager().getActiveLoan(player.getUniqueId());
        // With an active loan at 10% interest and amount 1000, debt is 1000 × 1.10 = 1100; without
        // an active loan, only the bare amount is removed.
        double debt = loan == null ? amount : amount * (1 + loan.interestRate() / 100.0);
        plugin.getDatabase().adjustLoanDebt(player.getUniqueId(), -debt);
        // This reads `remainingDebt` captured before `adjustLoanDebt`. If it was 1100, then 1100 −
        // 1100 = 0 ≤ 0.01 and the loan is closed, the same tolerance as `Loan.isFullyPaid`.
        if (loan != null && loan.remainingDebt() - debt <= 0.01) plugin.getDatabase().closeLoan(loan.id());
        // Snížit trust
        plugin.getTrustManager().addPoints(player.getUniqueId(), -(amount * LoanManager.TRUST_POINTS_PER_KC));
        return "success";
    }

    private String revertLoanRepayment(OfflinePlayer player, double amount) {
        plugin.getVaultHook().deposit(player, amount);
        // The refund goes to the player, so no funds check is needed before adding the repaid sum
        // back onto the debt.
        plugin.getDatabase().adjustLoanDebt(player.getUniqueId(), amount); // Přičíst dluh zpět
        return "success";
    }

    private String revertLoanFullyPaid(OfflinePlayer player, double amount) {
        plugin.getVaultHook().deposit(player, amount);
        plugin.getDatabase().adjustLoanDebt(player.getUniqueId(), amount); // Dluh zpět
        // Besides restoring debt and refunding the payment, the bank ban flag is cleared.
        plugin.getDatabase().setBankBanned(player.getUniqueId(), false); // Odebrat ban
        return "success";
    }

    private String revertForeclosure(OfflinePlayer player, double amount) {
        plugin.getVaultHook().deposit(player, amount);
        plugin.getDatabase().adjustLoanDebt(player.getUniqueId(), amount); // Dluh zpět
        return "success";
    }

    private String revertStockBuy(OfflinePlayer player, double amount, String description) {
        // Parsovat shares z description: "Nakup X akcii STOCK za ..."
        String[] parts = description.split(" ");
        // The description must split on spaces into at least four words, word 1 being the share
        // count and word 3 the stock id; otherwise nothing changes.
        if (parts.length < 4) return "cannot_parse";
        try {
            // For "Nakup 5 akcii ABC za 500", shares = 5 and stockId = "ABC"; a non-number in word
            // 1 lands in the catch block.
            int shares = Integer.parseInt(parts[1]);
            String stockId = parts[3];
            Stock stock = plugin.getExchangeManager().getStock(stockId);
            // An unknown stock id stops the revert before any refund.
            if (stock == null) return "stock_not_found";

            // Vrátit zaplacenou cenu
            plugin.getVaultHook().deposit(player, amount);
            // Odebrat akcie
            int current = plugin.getDatabase().getPortfolioShares(player.getUniqueId(), stockId);
            // Holdings are clamped at 0, so selling the shares earlier cannot drive the count
            // negative; the stored average price is kept as is.
            plugin.getDatabase().setPortfolio(player.getUniqueId(), stockId,
                    Math.max(0, current - shares),
                    plugin.getDatabase().getPortfolioAvgPrice(player.getUniqueId(), stockId));
        } catch (NumberFormatException e) {
            return "cannot_parse";
        }
        return "success";
    }

    private String revertStockSell(OfflinePlayer player, double amount, String description) {
        String[] parts = description.split(" ");
        if (parts.length < 4) return "cannot_parse";
        try {
            int shares = Integer.parseInt(parts[1]);
            String stockId = parts[3];
            Stock stock = plugin.getExchangeManager().getStock(stockId);
            if (stock == null) return "stock_not_found";

            // Stáhnout utržené peníze
            if (!plugin.getVaultHook().withdraw(player, amount)) {
                return "insufficient_funds";
            }
            // Vrátit akcie
            int current = plugin.getDatabase().getPortfolioShares(player.getUniqueId(), stockId);
            // The shares are added back at the existing average price.
            plugin.getDatabase().setPortfolio(player.getUniqueId(), stockId,
                    current + shares,
                    plugin.getDatabase().getPortfolioAvgPrice(player.getUniqueId(), stockId));
        } catch (NumberFormatException e) {
            return "cannot_parse";
        }
        return "success";
    }

    private String revertCheckRedeemed(OfflinePlayer player, double amount) {
        // Stáhnout peníze (hráč vyplatil šek → vzít peníze)
        if (!plugin.getVaultHook().withdraw(player, amount)) {
            // This only takes the redeemed sum from the wallet; no check record is touched.
            return "insufficient_funds";
        }
        return "success";
    }

    private String revertDzinCreate(OfflinePlayer player, double amount) {
        // The investment record is closed before the deposit is refunded to the wallet.
        plugin.getDatabase().closeDzinInvestment(player.getUniqueId());
        plugin.getVaultHook().deposit(player, amount); // Vrátit vklad
        return "success";
    }

    private String revertDzinWithdraw(OfflinePlayer player, double amount) {
        // Stáhnout vybrané peníze
        if (!plugin.getVaultHook().withdraw(player, amount)) {
            return "insufficient_funds";
        }
        return "success";
    }

    private String revertDzinPayout(OfflinePlayer player, double amount) {
        // Stáhnout vyplacený profit
        if (!plugin.getVaultHook().withdraw(player, amount)) {
            return "insufficient_funds";
        }
        return "success";
    }

    private String revertMonkeyJoin(OfflinePlayer player, double amount) {
        // The membership is removed, then the entry fee is refunded.
        plugin.getDatabase().removeMonkeyMember(player.getUniqueId());
        plugin.getVaultHook().deposit(player, amount); // Vrátit vstupní poplatek
        return "success";
    }

    private String revertMonkeyPayout(OfflinePlayer player, double amount) {
        if (!plugin.getVaultHook().withdraw(player, amount)) {
            return "insufficient_funds";
        }
        return "success";
    }

    private String revertEstateCreate(OfflinePlayer player, double amount) {
        // The estate investment is closed, then the purchase price is refunded.
        plugin.getDatabase().closeEstateInvestment(player.getUniqueId());
        plugin.getVaultHook().deposit(player, amount); // Vrátit kupní cenu
        return "success";
    }

    private String revertEstateWithdraw(OfflinePlayer player, double amount) {
        if (!plugin.getVaultHook().withdraw(player, amount)) {
            return "insufficient_funds";
        }
        return "success";
    }

    private String revertEstatePayout(OfflinePlayer player, double amount) {
        if (!plugin.getVaultHook().withdraw(player, amount)) {
            return "insufficient_funds";
        }
        return "success";
    }
}
