/*
 * Serves as the 27-slot hub for the investment options: three items open the Dzin, estate and
 * exchange screens, and the back arrow returns to MainGUI. The monkey item has no screen of its
 * own; clicking it tries to join the player directly and answers in chat.
 */
package cz.midelin.gui;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.MessageManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class InvestmentGUI extends BaseGUI {

    public InvestmentGUI(Player player) {
        super(player, MideLinPlugin.getInstance().getMessageManager().get("gui.investment.title"), 27);
        build();
    }

    private void build() {
        MessageManager msg = plugin.getMessageManager();

        setItem(10, createItem(Material.BEACON, msg.get("gui.investment.dzin.name"),
                msg.getList("gui.investment.dzin.lore")), e -> new DzinGUI(player).open());

        setItem(12, createItem(Material.BRICK, msg.get("gui.investment.estate.name"),
                msg.getList("gui.investment.estate.lore")), e -> new EstateGUI(player).open());

        setItem(14, createItem(Material.GOLDEN_CARROT, msg.get("gui.investment.monkey.name"),
                msg.getList("gui.investment.monkey.lore")), e -> handleMonkey());

        setItem(16, createItem(Material.EXPERIENCE_BOTTLE, msg.get("gui.investment.exchange.name"),
                msg.getList("gui.investment.exchange.lore")), e -> new ExchangeGUI(player).open());

        setItem(22, createItem(Material.ARROW, msg.get("gui.investment.back.name"), Component.empty()),
                e -> new MainGUI(player).open());

        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
    }

    private void handleMonkey() {
        // Check if already a monkey member
        if (plugin.getInvestmentManager().isMonkeyMember(player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager().get("gui.monkey.already_member"));
            return;
        }
        // The screen is neither closed nor rebuilt after the attempt to join.
        String result = plugin.getInvestmentManager().joinMonkey(player);
        switch (result) {
            case "success" -> player.sendMessage(plugin.getMessageManager().get("gui.monkey.success_join"));
            case "no_money" -> player.sendMessage(plugin.getMessageManager().get("gui.monkey.no_money"));
            case "blacklisted" -> player.sendMessage(plugin.getMessageManager().get("command.blacklisted"));
            // Unlisted result codes are reported as not enough money.
            default -> player.sendMessage(plugin.getMessageManager().get("gui.monkey.no_money"));
        }
    }
}
