package dev.ixvador.platform;

/**
 * Status effects the bots read or apply through {@link GameLiving}, as portable handles for the platform's own effect types.
 */
public enum Effect {
    /** Absorption. */
    ABSORPTION("absorption"),
    /** Blindness. */
    BLINDNESS("blindness"),
    /** Dolphin's grace. */
    DOLPHINS_GRACE("dolphins_grace"),
    /** Fire resistance. */
    FIRE_RESISTANCE("fire_resistance"),
    /** Invisibility. */
    INVISIBILITY("invisibility"),
    /** Jump boost. */
    JUMP_BOOST("jump_boost"),
    /** Regeneration. */
    REGENERATION("regeneration"),
    /** Slowness. */
    SLOWNESS("slowness"),
    /** Speed. */
    SPEED("speed"),
    /** Strength. */
    STRENGTH("strength"),
    /** Weakness. */
    WEAKNESS("weakness");

    /**
     * The bare key, such as "jump_boost", without a namespace. It is final, so it never changes
     * for a constant.
     */
    private final String key;

    Effect(String key) {
        this.key = key;
    }

    /** The effect's key, without a namespace. */
    public String key() {
        // Resolving this key to the platform's effect type happens outside this enum.
        return key;
    }
}
