// Stand-in for the Vault API's provider: an in-memory economy, as an economy plug-in would give.
package cz.midelin.standin;

import java.util.*;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

public class StandinEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    @Override public synchronized double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
    @Override public synchronized boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return change(player, amount, -1); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return change(player, amount, 1); }

    /** Fails on a negative (or not finite) amount, and a withdrawal on insufficient funds. */
    private synchronized EconomyResponse change(OfflinePlayer player, double amount, int sign) {
        double balance = getBalance(player);
        String error = !(amount >= 0) || Double.isInfinite(amount) ? "Cannot " + (sign < 0 ? "withdraw" : "deposit") + " negative funds"
                : sign < 0 && balance < amount ? "Insufficient funds" : null;
        if (error != null) return new EconomyResponse(0, balance, ResponseType.FAILURE, error);
        balances.put(player.getUniqueId(), balance + sign * amount);
        return new EconomyResponse(amount, balance + sign * amount, ResponseType.SUCCESS, null);
    }

    /** An admin's payment (like an economy plug-in's give command); returns the new balance. */
    public double give(OfflinePlayer player, double amount) {
        EconomyResponse response = depositPlayer(player, amount);
        if (!response.transactionSuccess()) throw new IllegalArgumentException(response.errorMessage);
        return response.balance;
    }
}
