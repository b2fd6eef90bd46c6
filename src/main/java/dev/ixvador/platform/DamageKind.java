package dev.ixvador.platform;

/**
 * A platform-neutral category for why a bot took damage.
 */
public enum DamageKind {
    /** A player's attack. */
    PLAYER_ATTACK,
    /** An ender pearl. */
    ENDER_PEARL,
    /** Starvation. */
    STARVE,
    /** Fall damage. */
    FALL,
    /** Burning. */
    ON_FIRE,
    /** Standing in fire. */
    IN_FIRE,
    /** Lava contact. */
    LAVA,
    /** Outside the world / void. */
    OUT_OF_WORLD,
    /** Generic kill damage. */
    GENERIC_KILL,
    /** Magic damage. */
    MAGIC,
    /** Indirect magic damage. */
    INDIRECT_MAGIC,
    /** Drowning. */
    DROWN,
    /** A mob's attack. */
    MOB_ATTACK,
    /** A spear hit. */
    SPEAR,
    /** Any other damage. */
    OTHER
}
