// Stand-in for the Paper API: something with a PersistentDataContainer.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
