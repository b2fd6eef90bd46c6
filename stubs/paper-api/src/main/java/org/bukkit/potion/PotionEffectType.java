// Stand-in for the Paper API: kinds of potion effect (also in Registry.EFFECT).
package org.bukkit.potion;

import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    public static final PotionEffectType ABSORPTION = new Impl("absorption");
    public static final PotionEffectType BLINDNESS = new Impl("blindness");
    public static final PotionEffectType DOLPHINS_GRACE = new Impl("dolphins_grace");
    public static final PotionEffectType FIRE_RESISTANCE = new Impl("fire_resistance");
    public static final PotionEffectType INVISIBILITY = new Impl("invisibility");
    public static final PotionEffectType JUMP_BOOST = new Impl("jump_boost");
    public static final PotionEffectType REGENERATION = new Impl("regeneration");
    public static final PotionEffectType SLOWNESS = new Impl("slowness");
    public static final PotionEffectType SPEED = new Impl("speed");
    public static final PotionEffectType STRENGTH = new Impl("strength");
    public static final PotionEffectType WEAKNESS = new Impl("weakness");

    private final NamespacedKey key;

    PotionEffectType(String key) { this.key = NamespacedKey.minecraft(key); }

    /**
     * This returns a List of only these eleven types, where Bukkit's values() returns an array of
     * every registered effect type.
     */
    public static List<PotionEffectType> values() {
        return List.of(ABSORPTION, BLINDNESS, DOLPHINS_GRACE, FIRE_RESISTANCE, INVISIBILITY, JUMP_BOOST, REGENERATION,
                SLOWNESS, SPEED, STRENGTH, WEAKNESS);
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.asString(); }

    private static final class Impl extends PotionEffectType {
        Impl(String key) { super(key); }
    }
}
