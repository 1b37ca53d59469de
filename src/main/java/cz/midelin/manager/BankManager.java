/*
 * Moves money between a player's Vault wallet and the bank balance kept in the database, logging
 * each completed move as a transaction. deposit reports only true or false. withdraw returns a
 * status key (invalid_amount, blacklisted, insufficient, daily_limit, error or success) for the
 * caller to turn into a message.
 */
package cz.midelin.manager;

import cz.midelin.MideLinPlugin;

import java.util.UUID;

import org.bukkit.entity.Player;

public class BankManager {

    private final MideLinPlugin plugin;

    public BankManager(MideLinPlugin plugin) {
        this.plugin = plugin;
    }

    public double getBalance(UUID uuid) {
        return plugin.getDatabase().getBankBalance(uuid);
    }

    public boolean deposit(Player player, double amount) {
        if (amount <= 0) return false;
        if (!plugin.getVaultHook().has(player, amount)) return false;
        // The bank is credited only after Vault confirms the withdrawal from the wallet, so a
        // refused withdrawal changes nothing.
        if (!plugin.getVaultHook().withdraw(player, amount)) return false;

        UUID uuid = player.getUniqueId();
        plugin.getDatabase().adjustBankBalance(uuid, amount);
        plugin.getDatabase().addTransaction(uuid, "deposit", amount,
                "Vklad na ucet - " + String.format("%.0f", amount) + " " + plugin.getConfigManager().getCurrency());
        return true;
    }

    public String withdraw(Player player, double amount) {
        UUID uuid = player.getUniqueId();
        if (amount <= 0) return "invalid_amount";
        // The blacklist is checked before the balance, so a blacklisted player gets blacklisted
        // even with an empty account.
        if (plugin.getBlacklistManager().isBlacklisted(uuid)) return "blacklisted";
        if (getBalance(uuid) < amount) return "insufficient";

        double limit = plugin.getConfigManager().getWithdrawDailyLimit();
        // This reserves the amount against the daily withdrawal allowance, and a result of 0 or
        // less means it did not fit. The MySQL test shows 100000 under a 150000 limit passing once
        // and then returning 0, and a limit of 0 meaning no cap.
        if (plugin.getDatabase().withdrawDailyAtomic(uuid, amount, limit) <= 0) return "daily_limit";

        // The bank is debited before paying out. If Vault refuses the payment, both the balance
        // and the allowance are restored.
        plugin.getDatabase().adjustBankBalance(uuid, -amount);
        if (!plugin.getVaultHook().deposit(player, amount)) {
            plugin.getDatabase().adjustBankBalance(uuid, amount);
            plugin.getDatabase().withdrawDailyAtomic(uuid, -amount, limit); // give back the daily allowance
            return "error";
        }
        plugin.getDatabase().addTransaction(uuid, "withdraw", amount,
                "Vyber z uctu - " + String.format("%.0f", amount) + " " + plugin.getConfigManager().getCurrency());
        return "success";
    }
}
