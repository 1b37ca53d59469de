/*
 * Builds a 27-slot bank account screen that runs in one of two modes, deposit or withdrawal,
 * chosen by the constructor flag. The constructor stores the mode before build() runs, because
 * build() reads it to pick the action item and the switch arrow. build() reads the bank balance
 * and, when a daily withdrawal limit is configured, the amount still withdrawable today. Clicking
 * the action item closes the inventory and takes the next chat message as the amount, passes it to
 * the bank manager and reports the result in chat.
 */
package cz.midelin.gui;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.MessageManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class AccountGUI extends BaseGUI {

    /**
     * Fixed for the life of the screen; switching modes opens a new AccountGUI rather than
     * changing this value.
     */
    private final boolean isDeposit;

    public AccountGUI(Player player, boolean isDeposit) {
        super(player, MideLinPlugin.getInstance().getMessageManager().get("gui.account.title"), 27);
        this.isDeposit = isDeposit;
        build();
    }

    private void build() {
        MessageManager msg = plugin.getMessageManager();
        double balance = plugin.getBankManager().getBalance(player.getUniqueId());

        // Info item
        List<Component> infoLore = new ArrayList<>(msg.getList("gui.account.info.lore",
                MessageManager.tag("balance", balance)));
        double limit = plugin.getConfigManager().getWithdrawDailyLimit();
        // A limit of zero or less means no limit, so the remaining-today line is left out.
        if (limit > 0) {
            double withdrawn = plugin.getDatabase().getDailyWithdrawn(player.getUniqueId());
            // Clamped at zero: a limit of 1000 with 1200 already withdrawn shows 0, not -200.
            double remaining = Math.max(0, limit - withdrawn);
            infoLore.add(msg.get("gui.account.daily_remaining",
                    MessageManager.tag("remaining", remaining),
                    MessageManager.tag("max", limit),
                    MessageManager.tag("currency", plugin.getConfigManager().getCurrency())));
        }
        // Display-only item: no click action is passed.
        setItem(13, createItem(Material.GOLD_NUGGET, msg.get("gui.account.info.name"), infoLore), null);

        // Slot 11 holds only the current mode's action, so one screen never offers deposit and
        // withdrawal together.
        if (isDeposit) {
            setItem(11, createItem(Material.CHEST, msg.get("gui.account.deposit_title"), Component.empty()), e -> promptAmount(true));
        } else {
            setItem(11, createItem(Material.ENDER_CHEST, msg.get("gui.account.withdrawal_title"), Component.empty()), e -> promptAmount(false));
        }

        // Reopens the screen in the opposite mode, and the new instance rereads the balance and
        // the daily figures.
        setItem(15, createItem(Material.ARROW,
                isDeposit ? msg.get("gui.account.switch_to_withdraw") : msg.get("gui.account.switch_to_deposit"),
                Component.empty()), e -> new AccountGUI(player, !isDeposit).open());

        setItem(22, createItem(Material.ARROW, msg.get("gui.repay.back.name"), Component.empty()), e -> new MainGUI(player).open());

        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
    }

    private void promptAmount(boolean deposit) {
        // The inventory is closed first so the player can type the amount in chat.
        player.closeInventory();
        String action = deposit ? "deposit" : "withdraw";
        player.sendMessage(msg("gui.account.prompt_amount", MessageManager.tag("action", action)));
        listenForChat(player, input -> {
            try {
                // BigDecimal reads ' 250 ' after trimming, or '2.5e2', as 250.0. It rejects 'NaN'
                // and 'Infinity' with NumberFormatException, which the catch below turns into the
                // invalid-amount message.
                double amount = new BigDecimal(input.trim()).doubleValue();
                if (deposit) {
                    // Deposit reports only true or false, so every failure shows the
                    // not-enough-wallet-money message.
                    boolean success = plugin.getBankManager().deposit(player, amount);
                    if (success) {
                        player.sendMessage(msg("gui.account.success_deposit",
                                MessageManager.tag("amount", amount)));
                    } else {
                        player.sendMessage(msg("gui.account.no_vault_money"));
                    }
                } else {
                    String result = plugin.getBankManager().withdraw(player, amount);
                    // Withdraw answers with a result code; any code not listed here falls back to
                    // the not-enough-wallet-money message.
                    switch (result) {
                        case "success" -> player.sendMessage(msg("gui.account.success_withdraw",
                                MessageManager.tag("amount", amount)));
                        case "insufficient" -> player.sendMessage(msg("gui.account.no_bank_money"));
                        case "daily_limit" -> player.sendMessage(msg("gui.account.daily_withdraw_limit",
                                MessageManager.tag("max", plugin.getConfigManager().getWithdrawDailyLimit()),
                                MessageManager.tag("currency", plugin.getConfigManager().getCurrency())));
                        case "blacklisted" -> player.sendMessage(msg("command.blacklisted"));
                        default -> player.sendMessage(msg("gui.account.no_vault_money"));
                    }
                }
            } catch (NumberFormatException e) {
                player.sendMessage(msg("command.invalid_amount"));
            }
        }, plugin);
    }

    private Component msg(String path, TagResolver... resolvers) {
        return plugin.getMessageManager().get(path, resolvers);
    }
}
