/*
 * Handles three player investment products, Dzin deposits, Monkey Group membership and Bibi Estate
 * property, by moving money through the Vault hook and storing state and transaction rows in the
 * plugin database. Each create or join call checks in a fixed order: blacklist, amount limits, an
 * already-active record, balance, withdrawal, and then the database insert, whose failure refunds
 * the withdrawn money. Withdrawing earnings is capped by plugin.tryEarn and leaves the unpaid part
 * stored for later. Closing pays out principal plus earnings and then removes the record. No
 * locking is done here, and every outcome is reported as a status string or a paid amount.
 */
package cz.midelin.manager;

import cz.midelin.MideLinPlugin;

import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public class InvestmentManager {

    private final MideLinPlugin plugin;

    public InvestmentManager(MideLinPlugin plugin) {
        this.plugin = plugin;
    }

    // DZIN
    public Map<String, Object> getDzinInvestment(UUID uuid) {
        return plugin.getDatabase().getDzinInvestment(uuid);
    }

    public boolean hasDzin(UUID uuid) {
        return plugin.getDatabase().hasDzinInvestment(uuid);
    }

    public String createDzin(OfflinePlayer player, double amount) {
        UUID uuid = player.getUniqueId();
        if (plugin.getBlacklistManager().isBlacklisted(uuid)) return "blacklisted";

        double min = plugin.getConfigManager().getDzinMinDeposit();
        // Only a lower bound applies to Dzin deposits; the estate product also checks an upper
        // bound.
        if (amount < min) return "no_minimum";
        // A player can hold one active Dzin investment at a time.
        if (hasDzin(uuid)) return "has_active";
        if (!plugin.getVaultHook().has(player, amount)) return "no_money";
        if (!plugin.getVaultHook().withdraw(player, amount)) return "error";

        try {
            // Money has already left the player's balance here, so any exception from the insert
            // is answered with a refund of the same amount.
            plugin.getDatabase().createDzinInvestment(uuid, amount);
        } catch (Exception e) {
            plugin.getVaultHook().deposit(player, amount);
            return "error";
        }

        plugin.getDatabase().addTransaction(uuid, "dzin_create", amount,
                "Zalozeni investice u Dzina");
        return "success";
    }

    public double withdrawDzinEarnings(OfflinePlayer player) {
        UUID uuid = player.getUniqueId();
        Map<String, Object> inv = getDzinInvestment(uuid);
        // Casting the Object to double unboxes it as a Double, so a stored value of another Number
        // type would throw ClassCastException.
        double earnings = (double) inv.getOrDefault("earnings", 0.0);
        if (earnings <= 0) return 0;

        // For example, with 500 in stored earnings and a tryEarn allowance of 200, the player gets
        // 200 and stored earnings drop to 300.
        double actual = plugin.tryEarn(uuid, earnings);
        if (actual <= 0) return 0;

        // The deposit comes first; if it fails, stored earnings are left unchanged and 0 is
        // returned.
        if (!plugin.getVaultHook().deposit(player, actual)) return 0;
        plugin.getDatabase().updateDzinEarnings(uuid, earnings - actual);
        plugin.getDatabase().addTransaction(uuid, "dzin_withdraw", actual,
                "Vyber vynosu z Dzina");
        return actual;
    }

    public double closeDzin(OfflinePlayer player) {
        UUID uuid = player.getUniqueId();
        Map<String, Object> inv = getDzinInvestment(uuid);

        double principal = (double) inv.getOrDefault("principal", 0.0);
        double earnings = (double) inv.getOrDefault("earnings", 0.0);
        // For example, a principal of 10000 and earnings of 250 pay out 10250. This path does not
        // go through tryEarn.
        double total = principal + earnings;

        // The record is closed only after the deposit succeeds; a failed deposit returns 0 and
        // leaves the investment open.
        if (!plugin.getVaultHook().deposit(player, total)) return 0;
        plugin.getDatabase().closeDzinInvestment(uuid);
        plugin.getDatabase().addTransaction(uuid, "dzin_close", total,
                "Ukonceni investice u Dzina");
        return total;
    }

    // MONKEY GROUP
    public boolean isMonkeyMember(UUID uuid) {
        return plugin.getDatabase().isMonkeyMember(uuid);
    }

    public String joinMonkey(OfflinePlayer player) {
        UUID uuid = player.getUniqueId();
        if (plugin.getBlacklistManager().isBlacklisted(uuid)) return "blacklisted";

        // The fee is read before the membership check, but it is only charged once the player is
        // known not to be a member.
        double fee = plugin.getConfigManager().getMonkeyEntryFee();
        if (isMonkeyMember(uuid)) return "already_member";
        if (!plugin.getVaultHook().has(player, fee)) return "no_money";
        if (!plugin.getVaultHook().withdraw(player, fee)) return "error";

        try {
            // A failed insert refunds the entry fee that was already withdrawn.
            plugin.getDatabase().joinMonkeyGroup(uuid);
        } catch (Exception e) {
            plugin.getVaultHook().deposit(player, fee);
            return "error";
        }

        plugin.getDatabase().addTransaction(uuid, "monkey_join", fee,
                "Vstup do Monkey Group");
        return "success";
    }

    // BIBI ESTATE
    public Map<String, Object> getEstateInvestment(UUID uuid) {
        return plugin.getDatabase().getEstateInvestment(uuid);
    }

    public boolean hasEstate(UUID uuid) {
        return plugin.getDatabase().hasEstateInvestment(uuid);
    }

    public String createEstate(OfflinePlayer player, double amount) {
        UUID uuid = player.getUniqueId();
        if (plugin.getBlacklistManager().isBlacklisted(uuid)) return "blacklisted";

        double min = plugin.getConfigManager().getEstateMinDeposit();
        double max = plugin.getConfigManager().getEstateMaxDeposit();
        // The amount must lie within min and max inclusive; being out of range on either side
        // reports "no_minimum".
        if (amount < min || amount > max) return "no_minimum";
        if (hasEstate(uuid)) return "has_active";
        if (!plugin.getVaultHook().has(player, amount)) return "no_money";
        if (!plugin.getVaultHook().withdraw(player, amount)) return "error";

        try {
            plugin.getDatabase().createEstateInvestment(uuid, amount);
        } catch (Exception e) {
            plugin.getVaultHook().deposit(player, amount);
            return "error";
        }

        plugin.getDatabase().addTransaction(uuid, "estate_create", amount,
                "Koupe nemovitosti u Bibi Estate");
        return "success";
    }

    public double withdrawEstateEarnings(OfflinePlayer player) {
        UUID uuid = player.getUniqueId();
        Map<String, Object> inv = getEstateInvestment(uuid);
        double earnings = (double) inv.getOrDefault("earnings", 0.0);
        if (earnings <= 0) return 0;

        // Capped by tryEarn in the same way as Dzin earnings, and any unpaid remainder stays
        // stored.
        double actual = plugin.tryEarn(uuid, earnings);
        if (actual <= 0) return 0;

        if (!plugin.getVaultHook().deposit(player, actual)) return 0;
        plugin.getDatabase().updateEstateEarnings(uuid, earnings - actual);
        plugin.getDatabase().addTransaction(uuid, "estate_withdraw", actual,
                "Vyber najmu z Bibi Estate");
        return actual;
    }

    public double closeEstate(OfflinePlayer player) {
        UUID uuid = player.getUniqueId();
        Map<String, Object> inv = getEstateInvestment(uuid);

        double principal = (double) inv.getOrDefault("principal", 0.0);
        double earnings = (double) inv.getOrDefault("earnings", 0.0);
        double total = principal + earnings;

        // The property record is closed only once principal plus earnings have been deposited.
        if (!plugin.getVaultHook().deposit(player, total)) return 0;
        plugin.getDatabase().closeEstateInvestment(uuid);
        plugin.getDatabase().addTransaction(uuid, "estate_close", total,
                "Prodej nemovitosti Bibi Estate");
        return total;
    }
}
