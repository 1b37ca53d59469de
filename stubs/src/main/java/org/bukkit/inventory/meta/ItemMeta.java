// Stand-in for the Paper/Bukkit API: an item's name, lore and custom data.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    void displayName(Component displayName);
    Component displayName();
    boolean hasDisplayName();
    void lore(List<? extends Component> lore);
    List<Component> lore();
    ItemMeta clone();
}
