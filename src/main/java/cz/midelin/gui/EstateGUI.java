/*
 * Presents a player's estate investment on a 27-slot screen, switching layout on the 'active' flag
 * from the investment manager. An active investment shows its principal and earnings in the
 * centre, with buttons to take the earnings or close the whole investment; each button refreshes
 * the screen by opening a new instance. With nothing active, the centre item asks in chat for an
 * amount and tries to create an investment. The back arrow returns to InvestmentGUI.
 */
package cz.midelin.gui;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.MessageManager;

import java.math.BigDecimal;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class EstateGUI extends BaseGUI {

    public EstateGUI(Player player) {
        super(player, MideLinPlugin.getInstance().getMessageManager().get("gui.estate.title"), 27);
        build();
    }

    private void build() {
        MessageManager msg = plugin.getMessageManager();
        Map<String, Object> inv = plugin.getInvestmentManager().getEstateInvestment(player.getUniqueId());
        // A missing or null 'active' entry counts as inactive, because Boolean.TRUE.equals never
        // throws.
        boolean active = Boolean.TRUE.equals(inv.get("active"));

        if (active) {
            // Unboxing cast: the map must hold these values as Double, and a missing key gives
            // 0.0.
            double principal = (double) inv.getOrDefault("principal", 0.0);
            double earnings = (double) inv.getOrDefault("earnings", 0.0);
            setItem(13, createItem(Material.BRICK, msg.get("gui.estate.info.name"),
                    msg.getList("gui.estate.info.lore",
                            MessageManager.tag("principal", principal),
                            MessageManager.tag("earnings", earnings))), null);

            setItem(11, createItem(Material.GOLD_INGOT, msg.get("gui.estate.withdraw_earnings.name"),
                    Component.empty()), e -> {
                double withdrew = plugin.getInvestmentManager().withdrawEstateEarnings(player);
                // A zero withdrawal sends no message, but the screen is reopened either way.
                if (withdrew > 0) {
                    player.sendMessage(msg("gui.estate.withdraw_success",
                            MessageManager.tag("amount", withdrew)));
                }
                new EstateGUI(player).open();
            });

            setItem(15, createItem(Material.BARRIER, msg.get("gui.estate.close.name"),
                    msg.getList("gui.estate.close.lore")), e -> {
                // The total from closing is announced unconditionally, even when it is zero.
                double total = plugin.getInvestmentManager().closeEstate(player);
                player.sendMessage(msg("gui.estate.success_close",
                        MessageManager.tag("amount", total)));
                new EstateGUI(player).open();
            });
        } else {
            setItem(13, createItem(Material.BRICK, msg.get("gui.estate.create.name"),
                    msg.getList("gui.estate.create.lore")), e -> promptCreate());
        }

        setItem(22, createItem(Material.ARROW, msg.get("gui.repay.back.name"), Component.empty()),
                e -> new InvestmentGUI(player).open());

        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
    }

    private void promptCreate() {
        player.closeInventory();
        player.sendMessage(msg("gui.estate.prompt_amount"));
        // The reply is handled in this callback; the screen is not reopened after it.
        listenForChat(player, input -> {
            try {
                // BigDecimal rejects 'NaN' and 'Infinity' as NumberFormatException; surrounding
                // spaces are trimmed first.
                double amount = new BigDecimal(input.trim()).doubleValue();
                String result = plugin.getInvestmentManager().createEstate(player, amount);
                switch (result) {
                    case "success" -> player.sendMessage(msg("gui.estate.success_create",
                            MessageManager.tag("amount", amount)));
                    case "no_minimum" -> player.sendMessage(msg("gui.estate.no_minimum"));
                    case "has_active" -> player.sendMessage(msg("gui.estate.has_active"));
                    // A shortage of money reuses the exchange screen's no-balance message.
                    case "no_money" -> player.sendMessage(msg("gui.exchange.no_balance"));
                    case "blacklisted" -> player.sendMessage(msg("command.blacklisted"));
                    // Result codes not listed above show the invalid-amount message.
                    default -> player.sendMessage(msg("command.invalid_amount"));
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
