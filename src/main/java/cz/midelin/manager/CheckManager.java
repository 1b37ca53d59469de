/*
 * A cheque is a paper item whose persistent data holds a random id and the amount. Issuing takes
 * the amount from the wallet and gives the player the item. On right-click, the database's
 * redeemed flag for that id decides whether the cheque pays. Because the value travels on the
 * item, copies share one id, and once that id is marked redeemed every later use is refused.
 */
package cz.midelin.manager;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.MessageManager;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Šeky: vystavení papírového šeku z Vault peněz a jeho jednorázové proplacení pravým kliknutím.
 */
public class CheckManager implements Listener {

    private final MideLinPlugin plugin;
    private final NamespacedKey idKey;
    private final NamespacedKey amountKey;

    public CheckManager(MideLinPlugin plugin) {
        this.plugin = plugin;
        this.idKey = new NamespacedKey(plugin, "check_id");
        this.amountKey = new NamespacedKey(plugin, "check_amount");
    }

    public String createCheck(Player player, double amount) {
        if (amount <= 0) return "invalid_amount";
        if (!plugin.getVaultHook().has(player, amount)) return "no_money";
        // Room is checked before any money is taken, so the cheque added below has a free slot.
        if (player.getInventory().firstEmpty() == -1) return "inventory_full";
        // Vault can still refuse after has() succeeded, in which case no item is made.
        if (!plugin.getVaultHook().withdraw(player, amount)) return "error";

        // The redeemed flag is stored under this id.
        UUID checkId = UUID.randomUUID();
        MessageManager msg = plugin.getMessageManager();
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(msg.get("gui.check.item_name", MessageManager.tag("amount", amount)));
        meta.lore(msg.getList("gui.check.item_lore",
                MessageManager.tag("amount", amount),
                MessageManager.tag("player", player.getName())));
        meta.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, checkId.toString());
        // Redemption pays this stored double, not the amount shown in the lore.
        meta.getPersistentDataContainer().set(amountKey, PersistentDataType.DOUBLE, amount);
        item.setItemMeta(meta);
        player.getInventory().addItem(item);

        plugin.getDatabase().addTransaction(player.getUniqueId(), "check_issued", amount,
                "Sek " + checkId);
        return "success";
    }

    @EventHandler
    public void onUse(PlayerInteractEvent event) {
        // Right-clicks on air and on blocks both count; left clicks are ignored.
        if (!event.getAction().isRightClick()) return;
        ItemStack item = event.getItem();
        if (item == null || item.getType() != Material.PAPER) return;
        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        String id = data.get(idKey, PersistentDataType.STRING);
        Double amount = data.get(amountKey, PersistentDataType.DOUBLE);
        // Paper without both tags is ordinary paper and is left alone. For a cheque the click is
        // cancelled so the game does not handle it further.
        if (id == null || amount == null) return;
        event.setCancelled(true);

        Player player = event.getPlayer();
        UUID checkId = UUID.fromString(id);
        // Checked before paying, so a copy of a cashed cheque only gets the already_redeemed
        // message and keeps its item.
        if (plugin.getDatabase().isCheckRedeemed(checkId)) {
            player.sendMessage(plugin.getMessageManager().get("gui.check.already_redeemed"));
            return;
        }
        if (!plugin.getVaultHook().deposit(player, amount)) return; // the cheque stays valid
        // The flag is written only after Vault has paid. The held stack then shrinks by one, and
        // any remaining items in it carry the same id, so they are refused later.
        plugin.getDatabase().setCheckRedeemed(checkId, player.getUniqueId());
        item.setAmount(item.getAmount() - 1);
        plugin.getDatabase().addTransaction(player.getUniqueId(), "check_redeemed", amount,
                "Proplaceni seku " + checkId);
        player.sendMessage(plugin.getMessageManager().get("gui.check.redeemed", MessageManager.tag("amount", amount)));
    }
}
