// Stand-in for the Paper API: item enchantments (also in Registry.ENCHANTMENT).
package org.bukkit.enchantments;

import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    public static final Enchantment BANE_OF_ARTHROPODS = new Impl("bane_of_arthropods", 5);
    public static final Enchantment EFFICIENCY = new Impl("efficiency", 5);
    public static final Enchantment FIRE_ASPECT = new Impl("fire_aspect", 2);
    public static final Enchantment KNOCKBACK = new Impl("knockback", 2);
    public static final Enchantment LOYALTY = new Impl("loyalty", 3);
    public static final Enchantment PROTECTION = new Impl("protection", 4);
    public static final Enchantment SHARPNESS = new Impl("sharpness", 5);
    public static final Enchantment SMITE = new Impl("smite", 5);
    public static final Enchantment SWEEPING_EDGE = new Impl("sweeping_edge", 3);

    private final NamespacedKey key;
    private final int maxLevel;

    Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
    }

    /**
     * Gives only the nine enchantments declared here, whereas Paper's version covers every
     * registered enchantment.
     */
    public static List<Enchantment> values() {
        return List.of(BANE_OF_ARTHROPODS, EFFICIENCY, FIRE_ASPECT, KNOCKBACK, LOYALTY, PROTECTION, SHARPNESS, SMITE,
                SWEEPING_EDGE);
    }

    @Override public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
    public int getStartLevel() { return 1; }
    @Override public String toString() { return key.asString(); }

    private static final class Impl extends Enchantment {
        Impl(String key, int maxLevel) { super(key, maxLevel); }
    }
}
