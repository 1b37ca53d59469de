/*
 * Builds the loan menu for one player and handles taking a new loan. Which item appears in the
 * centre slot depends on whether the loan manager reports an active loan: with none, it offers a
 * loan up to the trust manager's maximum; with one, it shows the debt figures and has no click
 * action. Taking a loan leaves the menu and continues in chat, where the typed amount goes to the
 * loan manager. The string code the loan manager returns is mapped to a player message. The
 * constructor builds the layout at once, so the items exist before open is called.
 */
package cz.midelin.gui;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.MessageManager;
import cz.midelin.model.Loan;

import java.math.BigDecimal;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class LoanGUI extends BaseGUI {

    public LoanGUI(Player player) {
        // The title comes through the static plugin instance because instance fields cannot be
        // used before the super call returns.
        super(player, MideLinPlugin.getInstance().getMessageManager().get("gui.loan.title"), 27);
        build();
    }

    private void build() {
        MessageManager msg = plugin.getMessageManager();
        Loan active = plugin.getLoanManager().getActiveLoan(player.getUniqueId());

        if (active == null) {
            // Zobraz možnost vzít úvěr
            double maxLoan = plugin.getTrustManager().getMaxLoan(player.getUniqueId());
            setItem(13, createItem(Material.GOLD_INGOT,
                    msg.get("gui.loan.take.name"),
                    msg.getList("gui.loan.take.lore", MessageManager.tag("max_loan", maxLoan))),
                e -> takeLoan());
        } else {
            // Zobraz aktivní úvěr
            double minPmt = plugin.getLoanManager().getMinPayment(active);
            // Clamped at zero so an overdue loan shows 0 days instead of a negative count, e.g.
            // due day 10 and current day 12 give -2, shown as 0.
            long daysLeft = Math.max(0L, active.nextDueDay() - plugin.getLoanManager().getCurrentDay());

            setItem(13, createItem(Material.BOOK,
                    msg.get("gui.loan.active.name"),
                    msg.getList("gui.loan.active.lore",
                            MessageManager.tag("debt", active.remainingDebt()),
                            MessageManager.tag("total", active.totalAmount()),
                            MessageManager.tag("min", minPmt),
                            MessageManager.tag("days", daysLeft))),
                null);
        }

        // The back button builds a new MainGUI, so the balances it shows are read again at click
        // time.
        setItem(22, createItem(Material.ARROW, msg.get("gui.repay.back.name"), Component.empty()),
            e -> new MainGUI(player).open());
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
    }

    private void takeLoan() {
        // The inventory is closed first so the player can type the amount in chat.
        player.closeInventory();
        player.sendMessage(msg("gui.loan.prompt_amount"));
        listenForChat(player, input -> {
                try {
                    // Parsing through BigDecimal makes inputs such as "NaN" or "Infinity" throw
                    // NumberFormatException and land in the catch below.
                    double amount = new BigDecimal(input.trim()).doubleValue();
                    String result = plugin.getLoanManager().takeLoan(player, amount);
                    // Any code not listed here, including new codes added to the loan manager,
                    // falls to the generic error message.
                    switch (result) {
                        case "success" -> player.sendMessage(msg("gui.loan.loan_taken",
                                MessageManager.tag("amount", amount)));
                        case "has_active" -> player.sendMessage(msg("gui.loan.has_active"));
                        case "amount_too_low" -> player.sendMessage(msg("gui.loan.amount_too_low"));
                        case "exceeds_max" -> {
                            // The maximum is read again at reply time, so it can differ from the
                            // value shown in the menu earlier.
                            double max = plugin.getTrustManager().getMaxLoan(player.getUniqueId());
                            player.sendMessage(msg("gui.loan.exceeds_max",
                                MessageManager.tag("max_loan", max)));
                        }
                        case "crisis_limit" -> player.sendMessage(msg("gui.loan.crisis_limit"));
                        case "blacklisted" -> player.sendMessage(msg("command.blacklisted"));
                        default -> player.sendMessage(msg("gui.loan.error"));
                    }
                } catch (NumberFormatException ex) {
                    player.sendMessage(msg("command.invalid_amount"));
                }
        }, plugin);
    }

    private Component msg(String path, TagResolver... resolvers) {
        return plugin.getMessageManager().get(path, resolvers);
    }
}
