/*
 * Registers one EntityKind for every Bukkit EntityType when the class loads, stored at the type's
 * ordinal. Each kind's traits come from interface checks on the entity class, plus two traits read
 * from entity-type tags. init only forces class loading, and so registration. of maps a type to
 * its kind by ordinal, and type maps back by name, which works because each kind is registered
 * under its enum constant's name.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.EntityKind;
import dev.ixvador.platform.EntityTrait;

import org.bukkit.entity.EntityType;

/** Bukkit's {@link EntityType} values <em>are</em> the kinds — registered in their order. */
public final class Kinds {

    /**
     * Indexed by EntityType ordinal and filled only in the static block; of depends on every slot
     * being set there.
     */
    private static final EntityKind[] ENTITIES;

    static {
        EntityType[] all = EntityType.values();
        ENTITIES = new EntityKind[all.length];
        for (EntityType type : all) {
            // values() lists constants in declaration order, so kinds are registered in ordinal
            // order and each lands at its own ordinal.
            ENTITIES[type.ordinal()] = EntityKind.register(type.name(), withTags(type, traits(type.getEntityClass())));
        }
    }

    private Kinds() {}

    /** Ensures the kinds are registered. */
    public static void init() {}

    /**
     * A type collects every trait whose interface its class implements, directly or through
     * supertypes. For example, an AbstractArrow class gets both PROJECTILE and ARROW.
     */
    private static EntityTrait[] traits(Class<? extends org.bukkit.entity.Entity> c) {
        java.util.List<EntityTrait> out = new java.util.ArrayList<>();
        // A type with no entity class gets no interface traits, though tags may still add some.
        if (c == null) return new EntityTrait[0];
        add(out, c, org.bukkit.entity.LivingEntity.class, EntityTrait.LIVING);
        add(out, c, org.bukkit.entity.Player.class, EntityTrait.PLAYER);
        add(out, c, org.bukkit.entity.Mob.class, EntityTrait.MOB);
        add(out, c, org.bukkit.entity.Enemy.class, EntityTrait.ENEMY);
        add(out, c, org.bukkit.entity.Projectile.class, EntityTrait.PROJECTILE);
        add(out, c, org.bukkit.entity.AbstractArrow.class, EntityTrait.ARROW);
        add(out, c, org.bukkit.entity.Trident.class, EntityTrait.TRIDENT);
        add(out, c, org.bukkit.entity.EnderPearl.class, EntityTrait.ENDER_PEARL);
        add(out, c, org.bukkit.entity.Firework.class, EntityTrait.FIREWORK);
        add(out, c, org.bukkit.entity.TNTPrimed.class, EntityTrait.TNT);
        add(out, c, org.bukkit.entity.Item.class, EntityTrait.ITEM);
        add(out, c, org.bukkit.entity.ExperienceOrb.class, EntityTrait.EXPERIENCE_ORB);
        add(out, c, org.bukkit.entity.Vehicle.class, EntityTrait.VEHICLE);
        add(out, c, org.bukkit.entity.Boat.class, EntityTrait.BOAT);
        add(out, c, org.bukkit.entity.AbstractHorse.class, EntityTrait.HORSE);
        add(out, c, org.bukkit.entity.EnderDragon.class, EntityTrait.ENDER_DRAGON);
        add(out, c, org.bukkit.entity.Enderman.class, EntityTrait.ENDERMAN);
        add(out, c, org.bukkit.entity.Spider.class, EntityTrait.SPIDER);
        add(out, c, org.bukkit.entity.Slime.class, EntityTrait.SLIME);
        add(out, c, org.bukkit.entity.Warden.class, EntityTrait.WARDEN);
        add(out, c, org.bukkit.entity.PiglinAbstract.class, EntityTrait.PIGLIN_FAMILY);
        add(out, c, org.bukkit.entity.Piglin.class, EntityTrait.PIGLIN);
        add(out, c, org.bukkit.entity.PigZombie.class, EntityTrait.ZOMBIFIED_PIGLIN);
        add(out, c, org.bukkit.entity.Hoglin.class, EntityTrait.HOGLIN);
        add(out, c, org.bukkit.entity.Zoglin.class, EntityTrait.ZOGLIN);
        add(out, c, org.bukkit.entity.Breeze.class, EntityTrait.BREEZE);
        add(out, c, org.bukkit.entity.Creaking.class, EntityTrait.CREAKING);
        add(out, c, org.bukkit.entity.MagmaCube.class, EntityTrait.MAGMA_CUBE);
        add(out, c, org.bukkit.entity.Mannequin.class, EntityTrait.MANNEQUIN);
        add(out, c, org.bukkit.entity.ArmorStand.class, EntityTrait.ARMOR_STAND);
        // The traits come out in the order of the add calls above.
        return out.toArray(EntityTrait[]::new);
    }

    /**
     * Tag-derived traits: the ones that depend on an entity-type {@link org.bukkit.Tag}
     * rather than an interface. Read once, when the kinds are registered.
     */
    private static EntityTrait[] withTags(EntityType type, EntityTrait[] traits) {
        // UNKNOWN keeps its interface traits and is never checked against the tags.
        if (type == EntityType.UNKNOWN) return traits;
        // Copied into an ArrayList because the list from List.of cannot grow.
        java.util.List<EntityTrait> out = new java.util.ArrayList<>(java.util.List.of(traits));
        if (org.bukkit.Tag.ENTITY_TYPES_SENSITIVE_TO_SMITE.isTagged(type)) out.add(EntityTrait.SENSITIVE_TO_SMITE);
        if (org.bukkit.Tag.ENTITY_TYPES_SENSITIVE_TO_BANE_OF_ARTHROPODS.isTagged(type)) out.add(EntityTrait.SENSITIVE_TO_BANE);
        return out.toArray(EntityTrait[]::new);
    }

    private static void add(java.util.List<EntityTrait> out, Class<?> c, Class<?> iface, EntityTrait trait) {
        // True when c is iface itself or any subtype of it.
        if (iface.isAssignableFrom(c)) out.add(trait);
    }

    /**
     * A plain array lookup; each call returns the same registered instance for a type.
     */
    public static EntityKind of(EntityType type) {
        return ENTITIES[type.ordinal()];
    }

    public static EntityType type(EntityKind kind) {
        // Throws IllegalArgumentException for a kind whose name is not an EntityType constant,
        // such as one registered elsewhere.
        return EntityType.valueOf(kind.name());
    }
}
