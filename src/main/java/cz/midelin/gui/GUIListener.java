/*
 * Cancels each click in an inventory whose holder is a BaseGUI, so items cannot be moved, then
 * passes the click to that menu's own handler.
 */
package cz.midelin.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public class GUIListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof BaseGUI gui)) return;
        event.setCancelled(true);
        gui.handleClick(event);
    }
}
