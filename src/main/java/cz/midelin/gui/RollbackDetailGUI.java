/*
 * Shows one target player's transactions page by page, so individual ones can be reverted. The
 * constructor loads the total count and one page of up to 36 rows from the database, then builds
 * the screen once. Transactions not yet reverted are clickable. A click closes the menu, asks for
 * confirmation in chat and, on "ano" or "yes", passes the transaction to the rollback manager.
 * Every chat reply, confirmed or cancelled, reopens the same page as a new instance reloaded from
 * the database. Arrows in slots 45 and 53 page through the list, and slot 49 returns to the list
 * of players.
 */
package cz.midelin.gui;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * GUI pro detailní zobrazení transakcí konkrétního hráče s možností rollbacku.
 */
public class RollbackDetailGUI extends BaseGUI {

    private final UUID targetUuid;
    /**
     * Each map holds one transaction row, read by the keys id, type, amount, description,
     * created_at, reverted and revert_note.
     */
    private final List<Map<String, Object>> transactions;
    /**
     * Total number of the target's transactions; used both for the header items and to decide
     * whether a next page exists.
     */
    private final int totalCount;
    /**
     * Zero-based page index; with 36 rows per page, page 2 covers rows 72 to 107.
     */
    private int page;

    public RollbackDetailGUI(Player player, UUID targetUuid) {
        this(player, targetUuid, 0);
    }

    public RollbackDetailGUI(Player player, UUID targetUuid, int page) {
        // getName can return null for a player the server has never seen, so "???" is used in the
        // title.
        super(player, MideLinPlugin.getInstance().getMessageManager().get("gui.rollback.title_detail",
                MessageManager.tag("player", Optional.ofNullable(Bukkit.getOfflinePlayer(targetUuid).getName()).orElse("???"))),
                54);
        this.targetUuid = targetUuid;
        this.totalCount = plugin.getDatabase().getPlayerTransactionCount(targetUuid);
        // A page of 36 matches the 36 slots from 9 to 44 between the border rows.
        this.transactions = plugin.getDatabase().getPlayerTransactions(targetUuid, page, 36);
        this.page = page;
        build();
    }

    private void build() {
        // Click handlers for slots 0 to 53 and all items are cleared before the border is drawn
        // and items are placed.
        for (int i = 0; i < 54; i++) clickHandlers.remove(i);
        inventory.clear();
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetUuid);
        String name = Optional.ofNullable(target.getName()).orElse("???");
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // The cast holds because the stack was created as a PLAYER_HEAD.
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        // The same info_name message serves as the display name and as the first lore line.
        meta.displayName(plugin.getMessageManager().get("gui.rollback.info_name", MessageManager.tag("name", name)));
        meta.setOwningPlayer(target);
        meta.lore(Arrays.asList(
            plugin.getMessageManager().get("gui.rollback.info_name", MessageManager.tag("name", name)),
            plugin.getMessageManager().get("gui.rollback.info_count", MessageManager.tag("count", String.valueOf(totalCount)))
        ));
        head.setItemMeta(meta);
        setItem(0, head, null);

        // Celkový počet transakcí
        setItem(1, createItem(Material.GOLD_INGOT,
            plugin.getMessageManager().get("gui.rollback.info_total", MessageManager.tag("amount", String.valueOf(totalCount)))), null);

        // Transakce
        int slot = 9;
        for (Map<String, Object> tx : transactions) {
            // This guard stops at slot 45, so rows never spill into the bottom row used for
            // navigation.
            if (slot >= 45) break;
            // The casts require these boxed types (Integer, String, Double, Boolean); a different
            // type throws ClassCastException, and a null id, amount or reverted fails on unboxing.
            int txId = (int) tx.get("id");
            String type = (String) tx.get("type");
            double amount = (double) tx.get("amount");
            String desc = (String) tx.get("description");
            String createdAt = (String) tx.get("created_at");
            boolean reverted = (boolean) tx.get("reverted");
            String revertNote = (String) tx.get("revert_note");

            // Lime marks a transaction that is already reverted; red marks one that can still be
            // reverted.
            Material mat = reverted ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE;
            Component displayName = reverted
                ? plugin.getMessageManager().get("gui.rollback.transaction_reverted")
                : plugin.getMessageManager().get("gui.rollback.transaction_normal");
            List<Component> lore = new ArrayList<>();
            lore.add(plugin.getMessageManager().get("gui.rollback.tx_type", MessageManager.tag("type", type)));
            // The amount is shown rounded to a whole number, e.g. 120.5 becomes "121".
            lore.add(plugin.getMessageManager().get("gui.rollback.tx_amount", MessageManager.tag("amount", String.format("%.0f", amount))));
            lore.add(plugin.getMessageManager().get("gui.rollback.tx_date", MessageManager.tag("date", createdAt != null ? createdAt : "?")));
            if (desc != null && !desc.isEmpty()) {
                lore.add(plugin.getMessageManager().get("gui.rollback.tx_desc", MessageManager.tag("desc", desc)));
            }
            if (reverted && revertNote != null && !revertNote.isEmpty()) {
                lore.add(Component.text(revertNote, NamedTextColor.RED));
            }

            ItemStack item = createItem(mat, displayName, lore);

            // Reverted rows get no handler, so they cannot be reverted a second time from this
            // screen.
            setItem(slot, item, reverted ? null : e -> {
                player.closeInventory();
                player.sendMessage(plugin.getMessageManager().get("gui.rollback.confirm_prompt",
                    MessageManager.tag("type", type),
                    MessageManager.tag("amount", String.format("%.0f", amount))));
                listenForChat(player, input -> {
                    // The reply is trimmed and lowercased, so " ANO " also confirms; any other
                    // text cancels.
                    String msg = input.trim().toLowerCase();
                    if ("ano".equals(msg) || "yes".equals(msg)) {
                        String result = plugin.getRollbackManager().revertTransaction(
                            targetUuid, txId, type, amount, desc != null ? desc : "", player.getName());
                        // A result of "noop" is reported as success, just like "success".
                        if ("success".equals(result) || "noop".equals(result)) {
                            player.sendMessage(plugin.getMessageManager().get("gui.rollback.confirm_success", MessageManager.tag("id", String.valueOf(txId))));
                        } else if ("already_reverted".equals(result)) {
                            player.sendMessage(plugin.getMessageManager().get("gui.rollback.already_reverted"));
                        } else if ("cannot_revert".equals(result)) {
                            player.sendMessage(plugin.getMessageManager().get("gui.rollback.cannot_revert", MessageManager.tag("type", type)));
                        } else {
                            // Any other result string is passed to the player as the failure
                            // reason.
                            player.sendMessage(plugin.getMessageManager().get("gui.rollback.confirm_fail", MessageManager.tag("reason", result)));
                        }
                    } else {
                        player.sendMessage(plugin.getMessageManager().get("gui.rollback.confirm_cancelled"));
                    }
                    // Reopening as a new instance reloads the page from the database, so a
                    // reverted row turns lime.
                    new RollbackDetailGUI(player, targetUuid, page).open();
                }, plugin);
            });
            slot++;
        }

        // Stránkování
        if (page > 0) {
            setItem(45, createItem(Material.ARROW, plugin.getMessageManager().get("gui.rollback.prev_page")),
                e -> new RollbackDetailGUI(player, targetUuid, page - 1).open());
        }
        // With 80 transactions, page 0 (36 < 80) and page 1 (72 < 80) show a next arrow; page 2
        // (108) does not and holds the last 8 rows.
        if ((page + 1) * 36 < totalCount) {
            setItem(53, createItem(Material.ARROW, plugin.getMessageManager().get("gui.rollback.next_page")),
                e -> new RollbackDetailGUI(player, targetUuid, page + 1).open());
        }

        // Zpět
        setItem(49, createItem(Material.BARRIER, plugin.getMessageManager().get("gui.rollback.back")), e -> {
            // The player list is loaded again on each click, and the list always opens at its
            // first page.
            List<Map<String, Object>> allPlayers = plugin.getDatabase().getPlayersWithTransactions();
            new RollbackPlayerGUI(player, allPlayers, 0).open();
        });
    }
}
