/*
 * Renders a 54-slot stock exchange screen: up to four stocks down the middle column, each with its
 * price change and the player's share count, plus buy, sell, refresh, portfolio and back items.
 * The stock list is fetched once in the constructor, before build() runs. Clicking a stock only
 * records its id. Buy and sell require that selection, close the inventory, read a whole share
 * count from the next chat message and report the exchange manager's result. Refresh opens a new
 * instance, which reloads prices and clears the selection.
 */
package cz.midelin.gui;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.MessageManager;
import cz.midelin.model.Stock;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class ExchangeGUI extends BaseGUI {

    /**
     * Null until a stock is clicked; it belongs to this instance and is read when the chat reply
     * arrives.
     */
    private String selectedStock;
    private final List<Stock> stocks;

    public ExchangeGUI(Player player) {
        super(player, MideLinPlugin.getInstance().getMessageManager().get("gui.exchange.title"), 54);
        this.stocks = MideLinPlugin.getInstance().getExchangeManager().getAllStocks();
        build();
    }

    private void build() {
        MessageManager msg = plugin.getMessageManager();
        UUID uuid = player.getUniqueId();
        String lang = plugin.getConfigManager().getLanguage();

        // Only the first four stocks are shown, one per row: slot = i * 9 + 4 gives 4, 13, 22 and
        // 31.
        for (int i = 0; i < stocks.size() && i < 4; i++) {
            Stock stock = stocks.get(i);
            int shares = plugin.getExchangeManager().getShares(uuid, stock.id());
            // Unknown ids fall back to paper as their icon.
            Material mat = switch (stock.id()) {
                case "BIBI" -> Material.DIAMOND;
                case "IRON" -> Material.IRON_INGOT;
                case "FARM" -> Material.WHEAT;
                case "ENCH" -> Material.ENCHANTED_BOOK;
                default -> Material.PAPER;
            };

            int slot = i * 9 + 4;
            double chg = stock.changePercent();

            // Format change as arrow + percentage, colored by direction
            String changeStr;
            // Changes under 0.05 percent either way show as a flat gray 0.0%, which keeps '+0.0%'
            // and '-0.0%' off the screen. A change of 1.26 becomes a green up arrow with +1.3%,
            // and -2.0 becomes a red down arrow with -2.0%; the minus comes from the format
            // itself.
            if (Math.abs(chg) < 0.05) {
                changeStr = "<gray>\u25ac 0.0%</gray>";
            } else if (chg > 0) {
                changeStr = "<green>\u25b2 +" + String.format("%.1f", chg) + "%</green>";
            } else {
                changeStr = "<red>\u25bc " + String.format("%.1f", chg) + "%</red>";
            }

            // The change string carries its own color tags, so Placeholder.parsed is used to
            // render them instead of showing them as text.
            Component priceLine = msg.get("gui.exchange.stock_lore",
                    MessageManager.tag("price", stock.currentPrice()),
                    Placeholder.parsed("change", changeStr));

            // Shares line in gray
            Component sharesLine = MiniMessage.miniMessage()
                    .deserialize("<gray>" + msg("gui.exchange.stock_your_shares")
                            .replace("<shares>", String.valueOf(shares)) + "</gray>");

            // The stock name is MiniMessage text in the configured language and is deserialized
            // here.
            setItem(slot, createItem(mat, MiniMessage.miniMessage()
                            .deserialize(stock.getName(lang)),
                    List.of(priceLine, sharesLine)),
                    e -> selectStock(stock.id()));
        }

        setItem(36, createItem(Material.LIME_DYE, msg.get("gui.exchange.buy.name"), Component.empty()), e -> promptBuy());
        setItem(44, createItem(Material.RED_DYE, msg.get("gui.exchange.sell.name"), Component.empty()), e -> promptSell());
        // Refreshing replaces this screen and so drops selectedStock.
        setItem(49, createItem(Material.COMPASS, msg.get("gui.exchange.refresh.name"), Component.empty()), e -> new ExchangeGUI(player).open());

        // Portfolio value info with PnL
        double portfolioValue = plugin.getExchangeManager().getPortfolioValue(uuid);
        double pnl = plugin.getExchangeManager().getPortfolioPnL(uuid);
        // Zero counts as a gain, showing a green '+0'. %.0f rounds, so 125.4 shows '+125' and
        // -37.6 shows '-38', with the minus from the format.
        String pnlSign = pnl >= 0 ? "+" : "";
        String pnlColor = pnl >= 0 ? "green" : "red";

        // Portfolio lore: value + PnL line
        Component pnlComp = msg.get("gui.exchange.portfolio_lore",
                MessageManager.tag("value", portfolioValue));
        // The color name is spliced into the opening and closing tags before the text is parsed.
        Component pnlLine = MiniMessage.miniMessage()
                .deserialize("<gray>" + msg("gui.exchange.pnl_label") + " <" + pnlColor + ">"
                        + pnlSign + String.format("%.0f", pnl) + " " + plugin.getConfigManager().getCurrency() + "</" + pnlColor + "></gray>");

        // Display-only; no click action.
        setItem(45, createItem(Material.GOLD_NUGGET, msg.get("gui.exchange.info_item.name"),
                List.of(pnlComp, pnlLine)), null);

        setItem(53, createItem(Material.ARROW, msg.get("gui.exchange.back.name"), Component.empty()), e -> new InvestmentGUI(player).open());

        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
    }

    /**
     * Returns the raw template string. A call with only a key picks this overload over the varargs
     * one, which is why the shares and PnL lines can splice text into the template before
     * deserializing it.
     */
    private String msg(String path) {
        return plugin.getMessageManager().getRaw(path);
    }

    /**
     * Only records the choice and echoes the id; the screen stays open.
     */
    private void selectStock(String id) {
        this.selectedStock = id;
        player.sendMessage(msg("gui.exchange.selected",
                MessageManager.tag("stock", id)));
    }

    private void promptBuy() {
        // Without a selection the prompt is skipped and the inventory stays open.
        if (selectedStock == null) { player.sendMessage(plugin.getMessageManager().get("gui.exchange.no_selection")); return; }
        player.closeInventory();
        player.sendMessage(plugin.getMessageManager().get("gui.exchange.prompt_buy"));
        listenForChat(player, input -> {
            try {
                // Shares must be whole numbers: '2.5' or an empty reply throws
                // NumberFormatException and gets the invalid-amount message.
                int shares = Integer.parseInt(input.trim());
                String result = plugin.getExchangeManager().buyStock(player, selectedStock, shares);
                if ("success".equals(result)) {
                    player.sendMessage(msg("gui.exchange.buy_success",
                            MessageManager.tag("shares", shares),
                            MessageManager.tag("stock", selectedStock)));
                } else if ("blacklisted".equals(result)) {
                    player.sendMessage(plugin.getMessageManager().get("command.blacklisted"));
                } else {
                    // Any other result code becomes a message key under gui.exchange, so every
                    // code the exchange manager can return needs a matching message.
                    player.sendMessage(plugin.getMessageManager().get("gui.exchange." + result));
                }
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getMessageManager().get("command.invalid_amount"));
            }
        }, plugin);
    }

    private void promptSell() {
        if (selectedStock == null) { player.sendMessage(plugin.getMessageManager().get("gui.exchange.no_selection")); return; }
        player.closeInventory();
        player.sendMessage(plugin.getMessageManager().get("gui.exchange.prompt_sell"));
        listenForChat(player, input -> {
            try {
                int shares = Integer.parseInt(input.trim());
                String result = plugin.getExchangeManager().sellStock(player, selectedStock, shares);
                if ("success".equals(result)) {
                    player.sendMessage(msg("gui.exchange.sell_success",
                            MessageManager.tag("shares", shares),
                            MessageManager.tag("stock", selectedStock)));
                } else if ("success_partial".equals(result)) {
                    player.sendMessage(plugin.getMessageManager().get("gui.exchange.success_partial",
                            MessageManager.tag("stock", selectedStock)));
                } else if ("blacklisted".equals(result)) {
                    player.sendMessage(plugin.getMessageManager().get("command.blacklisted"));
                } else {
                    player.sendMessage(plugin.getMessageManager().get("gui.exchange." + result));
                }
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getMessageManager().get("command.invalid_amount"));
            }
        }, plugin);
    }

    private Component msg(String path, TagResolver... resolvers) {
        return plugin.getMessageManager().get(path, resolvers);
    }
}
