// Stand-in for the Paper/Bukkit API: something with a PersistentDataContainer.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
