/*
 * Forwards balance checks, withdrawals and deposits to the Vault economy provider, which is looked
 * up once, in the constructor. If none is registered by then, the failure is logged and the field
 * stays null. Each method dereferences the field directly, so the hook works only when a provider
 * existed at construction. Withdraw and deposit report just the response's success flag.
 */
package cz.midelin.hook;

import cz.midelin.MideLinPlugin;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

public class VaultHook {

    private final Economy economy;

    public VaultHook(MideLinPlugin plugin) {
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        this.economy = rsp != null ? rsp.getProvider() : null;
        if (economy == null) {
            plugin.getLogger().severe("Vault economy not found!");
        }
    }

    public double getBalance(OfflinePlayer player) {
        return economy.getBalance(player);
    }

    public boolean has(OfflinePlayer player, double amount) {
        return economy.has(player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        return economy.depositPlayer(player, amount).transactionSuccess();
    }
}
