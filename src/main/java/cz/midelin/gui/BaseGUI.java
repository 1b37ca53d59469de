/*
 * Base for the plugin's chest menus. Each menu is the InventoryHolder of its own inventory, so a
 * click in that inventory can be traced back to the menu and passed to handleClick. Subclasses
 * fill slots with setItem, which stores each item together with its click action, and may set
 * redirected to stop open from showing the menu. For text input, listenForChat registers a
 * one-shot chat listener per player and keeps it in a shared static map, so a newer prompt
 * unregisters the older one.
 */
package cz.midelin.gui;

import cz.midelin.MideLinPlugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public abstract class BaseGUI implements InventoryHolder {

    protected final MideLinPlugin plugin;
    protected final Player player;
    protected final Inventory inventory;
    /**
     * Keyed by the menu's own slot index. Raw slots of the player's inventory start after the menu
     * size, so clicks there find no handler.
     */
    protected final Map<Integer, Consumer<InventoryClickEvent>> clickHandlers = new HashMap<>();
    /** Set by a menu that sent the player elsewhere instead of building itself. */
    protected boolean redirected;
    /** The one chat prompt that waits for each player; a new prompt replaces the old one. */
    private static final Map<UUID, Listener> PROMPTS = new ConcurrentHashMap<>();

    protected BaseGUI(Player player, Component title, int size) {
        this.plugin = MideLinPlugin.getInstance();
        this.player = player;
        // Passing this as the holder ties the inventory to the menu. A chest inventory needs a
        // size that is a multiple of 9.
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Otevře menu; menu, které hráče odkázalo jinam, se neotevírá.
     */
    public void open() {
        if (!redirected) player.openInventory(inventory);
    }

    /**
     * Spustí handler slotu, na který hráč klikl (volá GUIListener).
     */
    public void handleClick(InventoryClickEvent event) {
        Consumer<InventoryClickEvent> handler = clickHandlers.get(event.getRawSlot());
        // Slots without a handler, such as border filler, do nothing here, and this method does
        // not cancel the event.
        if (handler != null) handler.accept(event);
    }

    protected void setItem(int slot, ItemStack item, Consumer<InventoryClickEvent> handler) {
        inventory.setItem(slot, item);
        // A null handler clears any earlier action on the slot, so reusing a slot for a plain item
        // does not keep the old click behaviour.
        if (handler != null) clickHandlers.put(slot, handler);
        else clickHandlers.remove(slot);
    }

    protected ItemStack createItem(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        // getItemMeta hands out a copy, so the name and lore apply only after setItemMeta.
        ItemMeta meta = item.getItemMeta();
        meta.displayName(name);
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    protected ItemStack createItem(Material material, Component name, Component... lore) {
        return createItem(material, name, Arrays.asList(lore));
    }

    protected void fillBorder(Material material) {
        int size = inventory.getSize();
        for (int slot = 0; slot < size; slot++) {
            // The border is the top row, the bottom row, and the first and last columns. In a
            // 27-slot menu that is slots 0–8, 18–26, 9 and 17.
            boolean border = slot < 9 || slot >= size - 9 || slot % 9 == 0 || slot % 9 == 8;
            // Only empty slots are filled, so buttons already placed on the border stay.
            if (border && inventory.getItem(slot) == null) {
                inventory.setItem(slot, createItem(material, Component.empty()));
            }
        }
    }

    /**
     * Jednorázově zachytí další zprávu hráče v chatu a předá ji callbacku na hlavním vlákně;
     * nahradí dřívější nezodpovězenou výzvu téhož hráče.
     */
    protected void listenForChat(Player target, Consumer<String> callback, MideLinPlugin plugin) {
        Listener listener = new Listener() {
            @EventHandler
            public void onChat(AsyncPlayerChatEvent e) {
                // The event fires off the main thread for every chat message on the server, so
                // lines from other players are skipped.
                if (!e.getPlayer().equals(target)) return;
                // Cancelling keeps the answer out of public chat.
                e.setCancelled(true);
                HandlerList.unregisterAll(this);
                // The two-argument remove deletes the entry only while it still maps to this
                // listener, so a newer prompt registered meanwhile stays in place.
                PROMPTS.remove(target.getUniqueId(), this);
                String message = e.getMessage();
                // The callback is handed to the main thread because menus and other Bukkit state
                // are changed there, not on the chat thread.
                Bukkit.getScheduler().runTask(plugin, () -> callback.accept(message));
            }
        };
        Listener previous = PROMPTS.put(target.getUniqueId(), listener);
        // The replaced prompt is unregistered, so only the newest one receives the answer and the
        // old callback never runs.
        if (previous != null) HandlerList.unregisterAll(previous);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }
}
