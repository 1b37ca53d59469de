/*
 * Builds the bank's main menu, which links to the other bank screens. If the plugin reports the
 * bank as disabled, the constructor tells the player, sets redirected and returns without placing
 * any items. Otherwise one build pass reads the bank and Vault balances, the trust data and the
 * daily earnings, and places display items and click handlers. Most handlers open a newly built
 * GUI. Cheque creation instead leaves the menu and takes the amount through chat.
 */
package cz.midelin.gui;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.MessageManager;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class MainGUI extends BaseGUI {

    public MainGUI(Player player) {
        super(player, MideLinPlugin.getInstance().getMessageManager().get("gui.main.title"), 27);
        // When this check fails, build never runs, so the inventory created by the super call
        // stays empty.
        if (!MideLinPlugin.getInstance().isBankEnabled()) {
            player.sendMessage(MideLinPlugin.getInstance().getMessageManager().get("command.bank_disabled_use"));
            redirected = true;
            return;
        }
        build();
    }

    private void build() {
        UUID uuid = player.getUniqueId();
        MessageManager msg = plugin.getMessageManager();

        // Zůstatek
        double bankBal = plugin.getBankManager().getBalance(uuid);
        // Two separate balances are shown side by side: the plugin's own bank account and the
        // Vault economy balance.
        double vaultBal = plugin.getVaultHook().getBalance(player);

        // Slot 0: Zůstatek
        setItem(0, createItem(Material.GOLD_NUGGET, msg.get("gui.main.balance.name"),
                msg.getList("gui.main.balance.lore",
                    MessageManager.tag("balance", bankBal),
                    MessageManager.tag("vault", vaultBal))), null);

        // Slot 10: Vzít úvěr
        setItem(10, createItem(Material.GOLD_INGOT, msg.get("gui.main.loan.name"),
                msg.getList("gui.main.loan.lore")),
            e -> openLoanGUI());

        // Slot 11: Splácet
        setItem(11, createItem(Material.EMERALD, msg.get("gui.main.repay.name"),
                msg.getList("gui.main.repay.lore")),
            e -> openRepayGUI());

        // Slot 12: Vložit
        setItem(12, createItem(Material.CHEST, msg.get("gui.main.deposit.name"),
                msg.getList("gui.main.deposit.lore")),
            e -> openAccountGUI(true));

        // Slot 13: Vybrat
        setItem(13, createItem(Material.ENDER_CHEST, msg.get("gui.main.withdraw.name"),
                msg.getList("gui.main.withdraw.lore")),
            e -> openAccountGUI(false));

        // Slot 14: Důvěryhodnost
        String rankRaw = plugin.getTrustManager().getRankName(uuid);
        // Rank names use '&' colour codes; every '&' is turned into '§' so the legacy section
        // serializer can parse them, including any '&' meant literally.
        TextComponent rankComponent = LegacyComponentSerializer.legacySection().deserialize(rankRaw.replace('&', '§'));
        double maxLoan = plugin.getTrustManager().getMaxLoan(uuid);
        // The rank goes in as a component placeholder, so its parsed colours are kept and not
        // treated as plain text.
        setItem(14, createItem(Material.DIAMOND, msg.get("gui.main.trust.name"),
                msg.getList("gui.main.trust.lore",
                    MessageManager.tag("points", plugin.getTrustManager().getPoints(uuid)),
                    Placeholder.component("rank_name", rankComponent),
                    MessageManager.tag("max_loan", maxLoan))), null);

        // Slot 15: Investice
        setItem(15, createItem(Material.NETHER_STAR, msg.get("gui.main.investments.name"),
                msg.getList("gui.main.investments.lore")),
            e -> new InvestmentGUI(player).open());

        // Slot 16: Vystavit šek
        setItem(16, createItem(Material.PAPER, msg.get("gui.main.check.name"),
                msg.getList("gui.main.check.lore")),
            e -> createCheck());

        // Slot 4: Denní výdělky
        setDailyEarningsItem();

        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
    }

    private void setDailyEarningsItem() {
        var info = plugin.getDailyEarnedInfo(player.getUniqueId());
        // "%.0f" rounds to a whole number with half-up rounding, e.g. 1499.6 becomes "1500".
        String earnedStr = String.format("%.0f", info.earned());
        String maxStr = String.format("%.0f", info.max());

        MessageManager msg = plugin.getMessageManager();
        Component dailyInfo = msg.get("daily_earnings.info",
                MessageManager.tag("earned", earnedStr),
                MessageManager.tag("max", maxStr));
        Component timeLeft;
        // Once the reset time has passed, "0:00" is shown instead of a negative countdown.
        if (info.resetMillis() <= System.currentTimeMillis()) {
            timeLeft = msg.get("daily_earnings.time_left", MessageManager.tag("time", "0:00"));
        } else {
            long diff = info.resetMillis() - System.currentTimeMillis();
            // Hours and minutes come from integer division and remainder; e.g. 5,430,000 ms gives
            // 1 hour and 1,830,000 ms left, which is 30 minutes, shown as "1:30". Seconds are
            // dropped.
            long hours = diff / 3600000;
            long minutes = (diff % 3600000) / 60000;
            timeLeft = msg.get("daily_earnings.time_left",
                    MessageManager.tag("time", String.format("%d:%02d", hours, minutes)));
        }

        // The lore list is built directly from the two components rather than from a message list.
        setItem(4, createItem(Material.CLOCK, msg.get("gui.main.daily_earnings.name"),
                List.of(dailyInfo, timeLeft)), null);
    }

    // --- GUI otevírací metody ---

    private void openLoanGUI() {
        new LoanGUI(player).open();
    }

    private void openRepayGUI() {
        new RepayGUI(player).open();
    }

    private void openAccountGUI(boolean deposit) {
        // The flag picks the mode of the account screen: true for deposit, false for withdrawal.
        new AccountGUI(player, deposit).open();
    }

    /**
     * Vystavit šek — hráč napíše částku do chatu
     */
    private void createCheck() {
        // Closing the inventory first lets the player type the cheque amount in chat.
        player.closeInventory();
        player.sendMessage(plugin.getMessageManager().get("gui.main.check.prompt"));
        listenForChat(player, input -> {
            try {
                // Parsing through BigDecimal rejects "NaN" and "Infinity" with
                // NumberFormatException, so they are reported as invalid amounts.
                double amount = new BigDecimal(input.trim()).doubleValue();
                String result = plugin.getCheckManager().createCheck(player, amount);
                switch (result) {
                    case "success" -> player.sendMessage(plugin.getMessageManager()
                            .get("gui.check.created", MessageManager.tag("amount", amount)));
                    case "no_money" -> player.sendMessage(plugin.getMessageManager().get("gui.check.no_money"));
                    case "inventory_full" -> player.sendMessage(plugin.getMessageManager().get("gui.check.inventory_full"));
                    // Every unlisted result code is reported to the player as an invalid amount.
                    default -> player.sendMessage(plugin.getMessageManager().get("command.invalid_amount"));
                }
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getMessageManager().get("command.invalid_amount"));
            }
        }, plugin);
    }
}
