package dev.ixvador.platform;

/**
 * The behavioural traits of a block type, stored as a compact bitset on {@link BlockType}, so the bots read a trait
 * ({@code is(BlockTrait.SOLID)}) instead of a server block type.
 */
public enum BlockTrait {
    /** Air. */
    AIR,
    /** A solid block. */
    SOLID,
    /** A block that can be replaced by placing another. */
    REPLACEABLE,
    /** Can be waterlogged. */
    WATERLOGGABLE,
    /** An occluding block. */
    OCCLUDING,
    /** A climbable block. */
    CLIMBABLE,
    /** Leaves. */
    LEAVES,
    /** A door. */
    DOOR,
    /** A fence gate. */
    FENCE_GATE,
    /** A trapdoor. */
    TRAPDOOR,
    /** Mineable with a pickaxe. */
    MINEABLE_PICKAXE,
    /** Mineable with an axe. */
    MINEABLE_AXE,
    /** Mineable with a shovel. */
    MINEABLE_SHOVEL,
    /** Mineable with a hoe. */
    MINEABLE_HOE,
    /** Occludes sculk vibrations. */
    OCCLUDES_VIBRATIONS;

    /** This trait's position inside a {@link BlockType} trait bitset. */
    final long bit() {
        // Gives one bit per constant. Using 1L rather than 1 keeps bits 32 to 63 distinct. A 65th
        // constant would wrap onto bit 0 and collide with AIR.
        return 1L << ordinal();
    }
}
