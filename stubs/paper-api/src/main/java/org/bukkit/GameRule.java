// Stand-in for the Paper API: a world game rule with a value of type T (constants in GameRules).
package org.bukkit;

public final class GameRule<T> implements Keyed {
    private final NamespacedKey key;
    private final Class<T> type;

    GameRule(String key, Class<T> type) {
        this.key = NamespacedKey.minecraft(key);
        this.type = type;
    }

    public Class<T> getType() { return type; }
    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.asString(); }
}
