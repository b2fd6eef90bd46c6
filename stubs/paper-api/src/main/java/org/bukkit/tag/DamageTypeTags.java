// Stand-in for the Paper API: damage type tags.
package org.bukkit.tag;

import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.damage.DamageType;

public final class DamageTypeTags {
    /** The game's #bypasses_shield: #bypasses_armor's types (of those here); not fire, lava or attacks. */
    public static final Tag<DamageType> BYPASSES_SHIELD = new Tag<>() {
        private final Set<DamageType> values = Set.of(DamageType.DROWN, DamageType.ENDER_PEARL, DamageType.FALL,
                DamageType.GENERIC, DamageType.GENERIC_KILL, DamageType.IN_WALL, DamageType.INDIRECT_MAGIC,
                DamageType.MAGIC, DamageType.ON_FIRE, DamageType.OUT_OF_WORLD, DamageType.STARVE);

        @Override public NamespacedKey getKey() { return NamespacedKey.minecraft("bypasses_shield"); }
        @Override public boolean isTagged(DamageType item) { return values.contains(item); }
    };

    private DamageTypeTags() {}
}
