// Stand-in for the Paper API: kinds of damage (compared with equals).
package org.bukkit.damage;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface DamageType extends Keyed {
    DamageType ARROW = DamageTypeImpl.of("arrow");
    DamageType DROWN = DamageTypeImpl.of("drown");
    DamageType ENDER_PEARL = DamageTypeImpl.of("ender_pearl");
    DamageType EXPLOSION = DamageTypeImpl.of("explosion");
    DamageType FALL = DamageTypeImpl.of("fall");
    DamageType FIREWORKS = DamageTypeImpl.of("fireworks");
    DamageType GENERIC = DamageTypeImpl.of("generic");
    DamageType GENERIC_KILL = DamageTypeImpl.of("generic_kill");
    DamageType IN_FIRE = DamageTypeImpl.of("in_fire");
    DamageType IN_WALL = DamageTypeImpl.of("in_wall");
    DamageType INDIRECT_MAGIC = DamageTypeImpl.of("indirect_magic");
    DamageType LAVA = DamageTypeImpl.of("lava");
    DamageType MAGIC = DamageTypeImpl.of("magic");
    DamageType MOB_ATTACK = DamageTypeImpl.of("mob_attack");
    DamageType ON_FIRE = DamageTypeImpl.of("on_fire");
    DamageType OUT_OF_WORLD = DamageTypeImpl.of("out_of_world");
    DamageType PLAYER_ATTACK = DamageTypeImpl.of("player_attack");
    DamageType PLAYER_EXPLOSION = DamageTypeImpl.of("player_explosion");
    DamageType SPEAR = DamageTypeImpl.of("spear");
    DamageType STARVE = DamageTypeImpl.of("starve");
    DamageType TRIDENT = DamageTypeImpl.of("trident");
}

record DamageTypeImpl(NamespacedKey key) implements DamageType {
    static DamageType of(String key) { return new DamageTypeImpl(NamespacedKey.minecraft(key)); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.asString(); }
}
