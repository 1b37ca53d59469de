/*
 * Shows the active loan and offers several ways to repay it. The constructor asks the loan manager
 * for the active loan. With none, it sends a no-debt message, marks the screen redirected and
 * opens the main menu instead. Fixed multiples of the minimum payment are paid through the loan
 * manager by player. Afterwards handleResult opens a freshly built RepayGUI or MainGUI, so the
 * shown numbers reflect the new debt. A custom amount is typed in chat, and after that reply no
 * menu is reopened.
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

public class RepayGUI extends BaseGUI {

    public RepayGUI(Player player) {
        super(player, MideLinPlugin.getInstance().getMessageManager().get("gui.repay.title"), 27);
        build();
    }

    private void build() {
        MessageManager msg = plugin.getMessageManager();
        Loan active = plugin.getLoanManager().getActiveLoan(player.getUniqueId());

        if (active == null) {
            // This path sends its message and opens MainGUI while still inside the constructor,
            // before any item is placed here.
            player.sendMessage(msg.get("command.no_debt"));
            redirected = true;
            new MainGUI(player).open();
            return;
        }

        // The minimum payment is computed once and multiplied only for display; e.g. a minimum of
        // 250 shows 500, 1250 and 2500. The amount actually charged is decided by the loan
        // manager's payMultiple.
        double minPmt = plugin.getLoanManager().getMinPayment(active);

        // Slot 4: Info o úvěru
        setItem(4, createItem(Material.BOOK, msg.get("gui.repay.info.name"),
                msg.getList("gui.repay.info.lore",
                    MessageManager.tag("debt", active.remainingDebt()),
                    MessageManager.tag("min", minPmt),
                    MessageManager.tag("days", Math.max(0L, active.nextDueDay() - plugin.getLoanManager().getCurrentDay())))),
            null);

        // Slot 10: Jedna splátka
        setItem(10, createItem(Material.LIME_DYE, msg.get("gui.repay.one.name"),
                msg.getList("gui.repay.one.lore", MessageManager.tag("amount", minPmt))),
            e -> payMin(active));

        // Slot 11: Dvě splátky
        setItem(11, createItem(Material.LIGHT_BLUE_DYE, msg.get("gui.repay.two.name"),
                msg.getList("gui.repay.two.lore", MessageManager.tag("amount", minPmt * 2))),
            e -> payMultiple(active, 2));

        // Slot 12: Pět splátek
        setItem(12, createItem(Material.MAGENTA_DYE, msg.get("gui.repay.five.name"),
                msg.getList("gui.repay.five.lore", MessageManager.tag("amount", minPmt * 5))),
            e -> payMultiple(active, 5));

        // Slot 13: Deset splátek
        setItem(13, createItem(Material.PURPLE_DYE, msg.get("gui.repay.ten.name"),
                msg.getList("gui.repay.ten.lore", MessageManager.tag("amount", minPmt * 10))),
            e -> payMultiple(active, 10));

        // Slot 14: Vlastní částka
        setItem(14, createItem(Material.GOLD_INGOT, msg.get("gui.repay.custom.name"),
                msg.getList("gui.repay.custom.lore")),
            e -> payCustom(active));

        // Slot 15: Splatit vše
        setItem(15, createItem(Material.REDSTONE_BLOCK, msg.get("gui.repay.all.name"),
                msg.getList("gui.repay.all.lore",
                    MessageManager.tag("total", active.remainingDebt()))),
            e -> payAll(active));

        // Slot 16: Zpět
        setItem(16, createItem(Material.ARROW, msg.get("gui.repay.back.name"), Component.empty()),
            e -> new MainGUI(player).open());

        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
    }

    private void payMin(Loan loan) {
        // The loan manager looks up the loan by player and does not use the Loan captured when the
        // menu was built.
        String result = plugin.getLoanManager().payMin(player);
        handleResult(result, loan);
    }

    private void payMultiple(Loan loan, int mult) {
        String result = plugin.getLoanManager().payMultiple(player, mult);
        handleResult(result, loan);
    }

    private void handleResult(String result, Loan loan) {
        switch (result) {
            case "success" -> {
                // After a successful payment the active loan is fetched again, because the
                // captured Loan snapshot may no longer match the new debt.
                double newMin = plugin.getLoanManager().getMinPayment(plugin.getLoanManager().getActiveLoan(player.getUniqueId()));
                player.sendMessage(msg("gui.repay.success",
                    MessageManager.tag("min", newMin)));
                // A new RepayGUI is opened rather than updating this one, so every slot is rebuilt
                // from current data.
                new RepayGUI(player).open();
            }
            case "paid_off" -> {
                player.sendMessage(msg("gui.repay.success_all"));
                new MainGUI(player).open();
            }
            // Every code other than success and paid_off, whatever its cause, is reported as
            // insufficient money.
            default -> player.sendMessage(msg("gui.repay.no_money"));
        }
    }

    private void payCustom(Loan loan) {
        // The inventory is closed so the custom amount can be typed in chat.
        player.closeInventory();
        player.sendMessage(msg("gui.repay.prompt_custom"));
        listenForChat(player, input -> {
            try {
                // BigDecimal parsing sends "NaN", "Infinity" and other malformed text to the catch
                // as invalid amounts.
                double amount = new BigDecimal(input.trim()).doubleValue();
                String result = plugin.getLoanManager().payCustom(player, amount);
                switch (result) {
                    case "success" -> player.sendMessage(msg("gui.repay.success_custom",
                            MessageManager.tag("amount", amount)));
                    // Paying the full remainder as a custom amount yields paid_off, which gets the
                    // same message as paying everything.
                    case "paid_off" -> player.sendMessage(msg("gui.repay.success_all"));
                    case "no_money" -> player.sendMessage(msg("gui.repay.no_money"));
                    default -> player.sendMessage(msg("command.invalid_amount"));
                }
            } catch (NumberFormatException e) {
                player.sendMessage(msg("command.invalid_amount"));
            }
        }, plugin);
    }

    private void payAll(Loan loan) {
        String result = plugin.getLoanManager().payOffAll(player);
        // Only paid_off counts as success here; every other code is shown as insufficient money,
        // and the menu stays as it is.
        switch (result) {
            case "paid_off" -> {
                player.sendMessage(msg("gui.repay.success_all"));
                new MainGUI(player).open();
            }
            default -> player.sendMessage(msg("gui.repay.no_money"));
        }
    }

    private Component msg(String path, TagResolver... resolvers) {
        return plugin.getMessageManager().get(path, resolvers);
    }
}
