// Stand-in for the Paper server: an online player that records what it is told.
package cz.midelin.standin;

import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;

public class StandinPlayer implements Player, InventoryHolder {
    private final StandinServer server;
    private final UUID id;
    private final String name;
    private final StandinInventory.OfPlayer inventory = new StandinInventory.OfPlayer(this);
    private final List<String> messages = new ArrayList<>();
    private Inventory openMenu;

    StandinPlayer(StandinServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.getPlayer(id) == this; }
    @Override public boolean isOp() { return server.isOp(id); }
    @Override public void setOp(boolean value) { server.setOp(id, value); }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }

    @Override public void sendMessage(String message) { receive(message); }
    @Override public void sendMessage(Component message) { receive(plain(message)); }

    /** Every message received so far, as plain text (the live list). */
    public List<String> getMessages() { return messages; }

    private synchronized void receive(String text) {
        messages.add(text);
        if (server.isEcho()) System.out.println("[" + name + "] " + text);
    }

    @Override public PlayerInventory getInventory() { return inventory; }

    /** The (top) inventory this player has open, or null. */
    public Inventory getOpenMenu() { return openMenu; }

    @Override
    public InventoryView openInventory(Inventory menu) {
        // Unlike Paper, no InventoryOpenEvent is fired, and a menu that is already open is
        // replaced without an InventoryCloseEvent.
        openMenu = menu;
        if (server.isEcho()) printMenu(menu);
        return () -> menu;
    }

    /**
     * Only forgets the menu; Paper would also fire an InventoryCloseEvent.
     */
    @Override public void closeInventory() { openMenu = null; }

    private static void printMenu(Inventory menu) {
        Component title = menu instanceof StandinInventory s ? s.getTitle() : null;
        System.out.println("=== " + (title == null ? "" : plain(title)) + " ===");
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            String name = meta == null || !meta.hasDisplayName() ? "" : plain(meta.displayName());
            if (name.isBlank()) continue; // border panes and other nameless items
            System.out.println("  [" + slot + "] " + name);
            List<Component> lore = meta.lore();
            if (lore != null) for (Component line : lore) System.out.println("        " + plain(line));
        }
    }

    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    @Override public String toString() { return "StandinPlayer{" + name + "}"; }
}
