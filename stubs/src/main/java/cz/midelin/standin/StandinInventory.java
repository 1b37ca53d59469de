// Stand-in for the Paper server: an inventory (a menu made by createInventory, or a player's own).
package cz.midelin.standin;

import java.util.Arrays;
import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.*;

public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public StandinInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public Component getTitle() { return title; }

    @Override public int getSize() { return items.length; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public void clear() { Arrays.fill(items, null); }

    /** The stack kept in the slot itself (changing it changes the inventory); null when empty. */
    @Override
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        if (item != null && isEmpty(item)) items[index] = item = null;
        return item;
    }

    /** Stores a copy, as the server does. */
    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || isEmpty(item) ? null : item.clone();
    }

    /** Each stack goes to the first empty slot; those that find none come back by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            // Bukkit first tops up matching partial stacks; this only takes empty slots.
            int slot = firstEmpty();
            if (slot < 0) leftovers.put(i, stacks[i]);
            else setItem(slot, stacks[i]);
        }
        return leftovers;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (getItem(i) == null) return i;
        return -1;
    }

    private static boolean isEmpty(ItemStack item) {
        return item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    /** A player's 36 slots; the main hand holds slot 0. */
    public static class OfPlayer extends StandinInventory implements PlayerInventory {
        public OfPlayer(InventoryHolder player) { super(player, 36, null); }

        @Override public ItemStack getItemInMainHand() {
            // Always slot 0 here; Bukkit uses the selected hotbar slot.
            ItemStack held = getItem(0);
            return held != null ? held : new ItemStack(Material.AIR, 0);
        }

        @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    }
}
