package dev.ixvador.platform;

/**
 * Canonical handles for the block types the bots special-case, so behaviour branches on a {@link BlockType} instead of a server
 * block type. Their metadata is filled in via {@link BlockType#register}.
 */
public final class Blocks {

    /**
     * There are no instances; this class only holds constants. Each constant is an interned handle
     * that exists before any registration: is() is false for every trait, id() is -1 and
     * slipperiness is 0.6 until BlockType.register runs with exactly the same name. A misspelled
     * or differently cased registration name leaves the constant unfilled and creates a separate
     * type.
     */
    private Blocks() {}

    /** Air. */
    public static final BlockType AIR = BlockType.of("AIR");
    /** Water. */
    public static final BlockType WATER = BlockType.of("WATER");
    /** Lava. */
    public static final BlockType LAVA = BlockType.of("LAVA");
    /** Fire. */
    public static final BlockType FIRE = BlockType.of("FIRE");
    /** Soul fire. */
    public static final BlockType SOUL_FIRE = BlockType.of("SOUL_FIRE");
    /** TNT. */
    public static final BlockType TNT = BlockType.of("TNT");

    /** Obsidian. */
    public static final BlockType OBSIDIAN = BlockType.of("OBSIDIAN");
    /** A nether portal. */
    public static final BlockType NETHER_PORTAL = BlockType.of("NETHER_PORTAL");
    /** An end portal. */
    public static final BlockType END_PORTAL = BlockType.of("END_PORTAL");
    /** Oak leaves. */
    public static final BlockType OAK_LEAVES = BlockType.of("OAK_LEAVES");
    /** A red bed. */
    public static final BlockType RED_BED = BlockType.of("RED_BED");

    /** An iron door. */
    public static final BlockType IRON_DOOR = BlockType.of("IRON_DOOR");
    /** An iron trapdoor. */
    public static final BlockType IRON_TRAPDOOR = BlockType.of("IRON_TRAPDOOR");
    /** A cobweb. */
    public static final BlockType COBWEB = BlockType.of("COBWEB");
    /** Bedrock. */
    public static final BlockType BEDROCK = BlockType.of("BEDROCK");
    /** Powder snow. */
    public static final BlockType POWDER_SNOW = BlockType.of("POWDER_SNOW");
    /** A sweet-berry bush. */
    public static final BlockType SWEET_BERRY_BUSH = BlockType.of("SWEET_BERRY_BUSH");

    /** Stone. */
    public static final BlockType STONE = BlockType.of("STONE");
    /** Cobblestone. */
    public static final BlockType COBBLESTONE = BlockType.of("COBBLESTONE");
    /** Ice. */
    public static final BlockType ICE = BlockType.of("ICE");
    /** Packed ice. */
    public static final BlockType PACKED_ICE = BlockType.of("PACKED_ICE");
    /** Frosted ice. */
    public static final BlockType FROSTED_ICE = BlockType.of("FROSTED_ICE");
    /** Blue ice. */
    public static final BlockType BLUE_ICE = BlockType.of("BLUE_ICE");
    /** A slime block. */
    public static final BlockType SLIME_BLOCK = BlockType.of("SLIME_BLOCK");
}
