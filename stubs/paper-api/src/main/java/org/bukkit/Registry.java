// Stand-in for the Paper API: lookups of keyed game values by key.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> extends Iterable<T> {
    /**
     * Each registry holds only the values in its source list, so get returns null for any other
     * game key that Paper's registry would hold.
     */
    Registry<Sound> SOUND_EVENT = new SimpleRegistry<>(SoundImpl.ALL);
    Registry<Attribute> ATTRIBUTE = new SimpleRegistry<>(Attribute.ALL);
    Registry<Enchantment> ENCHANTMENT = new SimpleRegistry<>(Enchantment.values());
    Registry<PotionEffectType> EFFECT = new SimpleRegistry<>(PotionEffectType.values());

    /** The value under key, or null. */
    T get(NamespacedKey key);

    default T getOrThrow(NamespacedKey key) {
        T value = get(key);
        if (value == null) throw new NoSuchElementException("No value for " + key + " in registry");
        return value;
    }

    default NamespacedKey getKeyOrThrow(T value) {
        if (value == null || get(value.getKey()) != value) throw new IllegalArgumentException(value + " is not registered");
        return value.getKey();
    }

    final class SimpleRegistry<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> map = new LinkedHashMap<>();

        public SimpleRegistry(Collection<? extends T> values) {
            for (T v : values) map.put(v.getKey(), v);
        }

        @Override public T get(NamespacedKey key) { return map.get(key); }
        @Override public Iterator<T> iterator() { return map.values().iterator(); }
    }
}
