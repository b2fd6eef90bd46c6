package dev.ixvador.platform;

/**
 * The kind of fluid occupying a block, platform-neutral.
 */
public enum Fluid {
    /** No fluid. */
    EMPTY,
    /** A water source block. */
    WATER,
    /** Flowing water. */
    FLOWING_WATER,
    /** A lava source block. */
    LAVA,
    /** Flowing lava. */
    FLOWING_LAVA;

    /** Whether this is water (source or flowing). */
    public boolean isWater() {
        // Source and flowing water both count. EMPTY and both lava kinds are false.
        return this == WATER || this == FLOWING_WATER;
    }

    /** Whether this is lava (source or flowing). */
    public boolean isLava() {
        return this == LAVA || this == FLOWING_LAVA;
    }
}
