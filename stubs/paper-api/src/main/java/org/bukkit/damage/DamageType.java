// Stand-in for the Paper API: kinds of damage (compared with equals), with the game's death message id.
package org.bukkit.damage;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Translatable;

/**
 * Paper's DamageType also reports damage scaling, death message type and exhaustion, and its
 * constants come from the damage type registry; this stub keeps only the key and the message id.
 */
public interface DamageType extends Keyed, Translatable {
    DamageType ARROW = DamageTypeImpl.of("arrow", "arrow");
    DamageType DROWN = DamageTypeImpl.of("drown", "drown");
    DamageType ENDER_PEARL = DamageTypeImpl.of("ender_pearl", "fall");
    DamageType EXPLOSION = DamageTypeImpl.of("explosion", "explosion");
    DamageType FALL = DamageTypeImpl.of("fall", "fall");
    DamageType FIREWORKS = DamageTypeImpl.of("fireworks", "fireworks");
    DamageType GENERIC = DamageTypeImpl.of("generic", "generic");
    DamageType GENERIC_KILL = DamageTypeImpl.of("generic_kill", "genericKill");
    DamageType IN_FIRE = DamageTypeImpl.of("in_fire", "inFire");
    DamageType IN_WALL = DamageTypeImpl.of("in_wall", "inWall");
    DamageType INDIRECT_MAGIC = DamageTypeImpl.of("indirect_magic", "indirectMagic");
    DamageType LAVA = DamageTypeImpl.of("lava", "lava");
    DamageType MAGIC = DamageTypeImpl.of("magic", "magic");
    DamageType MOB_ATTACK = DamageTypeImpl.of("mob_attack", "mob");
    DamageType ON_FIRE = DamageTypeImpl.of("on_fire", "onFire");
    DamageType OUT_OF_WORLD = DamageTypeImpl.of("out_of_world", "outOfWorld");
    DamageType PLAYER_ATTACK = DamageTypeImpl.of("player_attack", "player");
    DamageType PLAYER_EXPLOSION = DamageTypeImpl.of("player_explosion", "explosion.player");
    DamageType SPEAR = DamageTypeImpl.of("spear", "spear");
    DamageType STARVE = DamageTypeImpl.of("starve", "starve");
    DamageType TRIDENT = DamageTypeImpl.of("trident", "trident");
}

record DamageTypeImpl(NamespacedKey key, String getTranslationKey) implements DamageType {
    /** msgId: the game's id of the death message, "death.attack." + msgId. */
    static DamageType of(String key, String msgId) { return new DamageTypeImpl(NamespacedKey.minecraft(key), msgId); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.asString(); }
}
