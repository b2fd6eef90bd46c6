// Stand-in for the Paper API: keyed values saved with an entity, implemented by the stand-in server.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    boolean has(NamespacedKey key);
    void remove(NamespacedKey key);
}
