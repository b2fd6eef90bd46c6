// Stand-in for the Paper API: entity types, with their entity interface.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Declares a small subset of the game's entity types, and lacks Paper's isSpawnable and isAlive.
 */
public enum EntityType implements Keyed {
    ITEM(Item.class), EXPERIENCE_ORB(ExperienceOrb.class), ARROW(Arrow.class), TRIDENT(Trident.class),
    ENDER_PEARL(EnderPearl.class), FIREWORK_ROCKET(Firework.class), TNT(TNTPrimed.class), OAK_BOAT(Boat.class),
    ARMOR_STAND(ArmorStand.class), MANNEQUIN(Mannequin.class), PLAYER(Player.class),
    ZOMBIE(Zombie.class), ZOMBIFIED_PIGLIN(PigZombie.class), SKELETON(Skeleton.class),
    WITHER_SKELETON(WitherSkeleton.class), CREEPER(Creeper.class), SPIDER(Spider.class),
    CAVE_SPIDER(CaveSpider.class), ENDERMAN(Enderman.class), SLIME(Slime.class), MAGMA_CUBE(MagmaCube.class),
    WARDEN(Warden.class), PIGLIN(Piglin.class), HOGLIN(Hoglin.class), ZOGLIN(Zoglin.class), BREEZE(Breeze.class),
    CREAKING(Creaking.class), ENDER_DRAGON(EnderDragon.class), HORSE(Horse.class), COW(Cow.class), PIG(Pig.class),
    SHEEP(Sheep.class), UNKNOWN(null);

    private final Class<? extends Entity> entityClass;
    private final NamespacedKey key;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
        this.key = entityClass == null ? null : NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** The entity interface, or null for UNKNOWN. */
    public Class<? extends Entity> getEntityClass() { return entityClass; }

    /** Throws for UNKNOWN, which has no key. */
    @Override
    public NamespacedKey getKey() {
        if (key == null) throw new IllegalArgumentException("EntityType doesn't have key! Is it UNKNOWN?");
        return key;
    }
}
