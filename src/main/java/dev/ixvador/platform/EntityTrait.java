package dev.ixvador.platform;

/**
 * The entity behaviours and species a component branches on, as a bitset carried by {@link EntityKind} (the mirror of
 * {@link BlockTrait}/{@link BlockType}), so a component reads {@code entity.is(EntityTrait.X)} instead of a server entity type.
 */
public enum EntityTrait {
    /** A living entity. */
    LIVING,
    /** A player. */
    PLAYER,
    /** A mob. */
    MOB,
    /** A hostile mob. */
    ENEMY,
    /** A projectile. */
    PROJECTILE,
    /** An arrow. */
    ARROW,
    /** A trident. */
    TRIDENT,
    /** An ender pearl. */
    ENDER_PEARL,
    /** A firework rocket. */
    FIREWORK,
    /** Primed TNT. */
    TNT,
    /** A dropped item stack. */
    ITEM,
    /** An experience orb. */
    EXPERIENCE_ORB,
    /** A vehicle. */
    VEHICLE,
    /** A boat. */
    BOAT,
    /** A horse. */
    HORSE,
    /** The ender dragon. */
    ENDER_DRAGON,
    /** An enderman. */
    ENDERMAN,
    /** A spider. */
    SPIDER,
    /** A slime. */
    SLIME,
    /** The warden. */
    WARDEN,
    /** A member of the piglin family. */
    PIGLIN_FAMILY,
    /** A piglin. */
    PIGLIN,
    /** A zombified piglin. */
    ZOMBIFIED_PIGLIN,
    /** A hoglin. */
    HOGLIN,
    /** A zoglin. */
    ZOGLIN,
    /** A breeze. */
    BREEZE,
    /** A creaking. */
    CREAKING,
    /** A magma cube. */
    MAGMA_CUBE,
    /** A mannequin. */
    MANNEQUIN,
    /** An armor stand. */
    ARMOR_STAND,
    /** Takes extra damage from Smite. */
    SENSITIVE_TO_SMITE,
    /** Takes extra damage from Bane of Arthropods. */
    SENSITIVE_TO_BANE;

    /** This trait's position inside an {@link EntityKind} trait bitset. */
    final long bit() {
        // There are 32 constants, so ordinals 0 to 31 fit in the long. Ordinal 64 would shift back
        // onto bit 0 and share LIVING's bit, so the enum has room for at most 64 traits.
        return 1L << ordinal();
    }
}
