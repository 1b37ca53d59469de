/*
 * Fills a 54-slot menu with one player head per row of the given list, 45 heads per page in slots
 * 0 to 44. Each head's name and lore come from its row, and a click opens RollbackDetailGUI for
 * that UUID. The arrows in slots 45 and 53 open a new instance for the neighbouring page with the
 * same list, so paging never re-reads the data.
 */
package cz.midelin.gui;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.MessageManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * GUI se seznamem hráčů, kteří mají transakce; kliknutí otevře jejich detail.
 */
public class RollbackPlayerGUI extends BaseGUI {

    private static final int PAGE_SIZE = 45;

    private final List<Map<String, Object>> players;
    private final int page;

    public RollbackPlayerGUI(Player admin, List<Map<String, Object>> players, int page) {
        super(admin, MideLinPlugin.getInstance().getMessageManager().get("gui.rollback.title_players"), 54);
        this.players = players;
        this.page = page;
        build();
    }

    private void build() {
        MessageManager msg = plugin.getMessageManager();
        // For example, page 2 gives start 90, so rows 90 to 134 go into slots 0 to 44. A page past
        // the end draws no heads.
        int start = page * PAGE_SIZE;
        for (int i = start; i < players.size() && i < start + PAGE_SIZE; i++) {
            Map<String, Object> row = players.get(i);
            // Each row must hold a UUID under "uuid". The count and last_tx values go through
            // String.valueOf, so a missing key shows as "null".
            UUID uuid = (UUID) row.get("uuid");
            OfflinePlayer target = Bukkit.getOfflinePlayer(uuid);
            // When the server knows no name for the UUID, the UUID text is shown instead.
            String name = Optional.ofNullable(target.getName()).orElse(uuid.toString());

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            meta.setOwningPlayer(target);
            meta.displayName(msg.get("gui.rollback.info_name", MessageManager.tag("name", name)));
            meta.lore(msg.getList("gui.rollback.player_lore",
                    MessageManager.tag("count", String.valueOf(row.get("count"))),
                    MessageManager.tag("last", String.valueOf(row.get("last_tx")))));
            head.setItemMeta(meta);
            setItem(i - start, head, e -> new RollbackDetailGUI(player, uuid).open());
        }

        if (page > 0) {
            setItem(45, createItem(Material.ARROW, msg.get("gui.rollback.prev_page")),
                    e -> new RollbackPlayerGUI(player, players, page - 1).open());
        }
        // With exactly 90 rows, page 1 starts at 45, and 45 + 45 is not below 90, so no next arrow
        // appears.
        if (start + PAGE_SIZE < players.size()) {
            setItem(53, createItem(Material.ARROW, msg.get("gui.rollback.next_page")),
                    e -> new RollbackPlayerGUI(player, players, page + 1).open());
        }
    }
}
