// Stand-in for the Paper API: entity attributes (also in Registry.ATTRIBUTE).
package org.bukkit.attribute;

import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * This stub has only these seven attributes; Paper also has others, such as LUCK and
 * KNOCKBACK_RESISTANCE.
 */
public interface Attribute extends Keyed {
    Attribute ARMOR = AttributeImpl.of("armor");
    Attribute ARMOR_TOUGHNESS = AttributeImpl.of("armor_toughness");
    Attribute ATTACK_DAMAGE = AttributeImpl.of("attack_damage");
    Attribute ATTACK_SPEED = AttributeImpl.of("attack_speed");
    Attribute FOLLOW_RANGE = AttributeImpl.of("follow_range");
    Attribute MAX_HEALTH = AttributeImpl.of("max_health");
    Attribute MOVEMENT_SPEED = AttributeImpl.of("movement_speed");
    /** Every constant above (for Registry.ATTRIBUTE). */
    List<Attribute> ALL = List.of(ARMOR, ARMOR_TOUGHNESS, ATTACK_DAMAGE, ATTACK_SPEED, FOLLOW_RANGE, MAX_HEALTH,
            MOVEMENT_SPEED);
}

record AttributeImpl(NamespacedKey key) implements Attribute {
    static Attribute of(String key) { return new AttributeImpl(NamespacedKey.minecraft(key)); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.asString(); }
}
