// Stand-in for the Paper server: the item meta behind ItemStack (name, lore, custom data, head owner).
package cz.midelin.standin;

import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandinItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Data data = new Data();

    StandinItemMeta() {}

    /** A fresh meta of the item type's kind (a SkullMeta for PLAYER_HEAD). */
    public static ItemMeta forType(Material type) {
        return type == Material.PLAYER_HEAD ? new Skull() : new StandinItemMeta();
    }

    @Override public void displayName(Component name) { displayName = name; }
    @Override public Component displayName() { return displayName; }
    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public StandinItemMeta clone() {
        try {
            StandinItemMeta copy = (StandinItemMeta) super.clone();
            copy.lore = lore();
            copy.data = new Data();
            copy.data.values.putAll(data.values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandinItemMeta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && data.values.equals(m.data.values) && Objects.equals(owner(), m.owner());
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, data.values, owner()); }

    UUID owner() { return null; }

    static final class Skull extends StandinItemMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }
        @Override public OfflinePlayer getOwningPlayer() { return owner; }
        @Override public Skull clone() { return (Skull) super.clone(); }
        @Override UUID owner() { return owner == null ? null : owner.getUniqueId(); }
    }

    /** Values are kept with their primitive type; asking with another type gives null. */
    static final class Data implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // Unlike Paper, the value is cast to the primitive type instead of being converted
            // with toPrimitive, and get returns the stored value without fromPrimitive. Only data
            // types whose primitive and complex classes match behave as on a real server.
            values.put(Objects.requireNonNull(key), type.getPrimitiveType().cast(Objects.requireNonNull(value)));
        }

        @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object v = values.get(key);
            return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
        }

        @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getPrimitiveType().isInstance(values.get(key));
        }
    }
}
