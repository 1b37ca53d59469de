// Stand-in for the Paper/Bukkit API: an open inventory window.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}
