// Stand-in for the Paper API: block and item types, with the game's data for the ones the project uses.
package org.bukkit;

import java.util.List;
import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.EquipmentSlot;

/*
 * Spec letters: b block, i has an item, a air, s solid (blocks motion), o occluding, c full collision cube;
 * P/A/S/H mined fastest by pickaxe/axe/shovel/hoe; max stack 1 or 6 (16), else 64.
 */
public enum Material implements Keyed {
    /**
     * Only the constants listed exist, so valueOf with the name of any other game block or item
     * throws IllegalArgumentException here, where Paper defines them all.
     */
    AIR("bia"), CAVE_AIR("ba"), VOID_AIR("ba"),
    STONE("bisocP", 1.5), COBBLESTONE("bisocP", 2), DEEPSLATE("bisocP", 3), BEDROCK("bisoc", -1),
    GRASS_BLOCK("bisocS", 0.6), DIRT("bisocS", 0.5), SAND("bisocS", 0.5), GRAVEL("bisocS", 0.6),
    SNOW_BLOCK("bisocS", 0.2), NETHERRACK("bisocP", 0.4), END_STONE("bisocP", 3), OBSIDIAN("bisocP", 50),
    OAK_LOG("bisocA", 2), OAK_PLANKS("bisocA", 2), OAK_LEAVES("biscH", 0.2), OAK_SLAB("bisA", 2),
    OAK_FENCE("bisA", 2), OAK_FENCE_GATE("bisA", 2), OAK_DOOR("bisA", 3), OAK_TRAPDOOR("bisA", 3),
    LADDER("biA", 0.4), VINE("biA", 0.2), SCAFFOLDING("bi"), SHORT_GRASS("bi"), TORCH("bi"),
    CRAFTING_TABLE("bisocA", 2.5), GLASS("bisc", 0.3), GRAY_STAINED_GLASS_PANE("bis", 0.3), WHITE_WOOL("bisoc", 0.8),
    WATER("b", 100), LAVA("b", 100), FIRE("b"), SOUL_FIRE("b"), NETHER_PORTAL("b", -1), END_PORTAL("b", -1),
    TNT("bisoc"), IRON_DOOR("bisP", 5), IRON_TRAPDOOR("bisP", 5), COBWEB("bi", 4), POWDER_SNOW("b", 0.25),
    SWEET_BERRY_BUSH("b"), ICE("biscP", 0.5), PACKED_ICE("bisocP", 0.5), FROSTED_ICE("bscP", 0.5),
    BLUE_ICE("bisocP", 2.8), SLIME_BLOCK("bisc"),
    IRON_ORE("bisocP", 3), DEEPSLATE_IRON_ORE("bisocP", 4.5), DIAMOND_ORE("bisocP", 3),
    DEEPSLATE_DIAMOND_ORE("bisocP", 4.5), IRON_BLOCK("bisocP", 5), DIAMOND_BLOCK("bisocP", 5),
    BARRIER("bisc", -1), SPAWNER("biscP", 5), TARGET("bisocH", 0.5), LODESTONE("bisocP", 3.5),
    GREEN_CONCRETE("bisocP", 1.8), LIME_CONCRETE("bisocP", 1.8), RED_CONCRETE("bisocP", 1.8),
    WHITE_BANNER("bi6A", 1), PLAYER_HEAD("bis", 1), ZOMBIE_HEAD("bis", 1), REPEATER("bis"), COMPARATOR("bis"),
    WHITE_BED("bis1", 0.2), ORANGE_BED("bis1", 0.2), MAGENTA_BED("bis1", 0.2), LIGHT_BLUE_BED("bis1", 0.2),
    YELLOW_BED("bis1", 0.2), LIME_BED("bis1", 0.2), PINK_BED("bis1", 0.2), GRAY_BED("bis1", 0.2),
    LIGHT_GRAY_BED("bis1", 0.2), CYAN_BED("bis1", 0.2), PURPLE_BED("bis1", 0.2), BLUE_BED("bis1", 0.2),
    BROWN_BED("bis1", 0.2), GREEN_BED("bis1", 0.2), RED_BED("bis1", 0.2), BLACK_BED("bis1", 0.2),

    WOODEN_SWORD("i1"), WOODEN_PICKAXE("i1"), WOODEN_AXE("i1"), WOODEN_SHOVEL("i1"), WOODEN_HOE("i1"),
    WOODEN_SPEAR("i1"), STONE_SWORD("i1"), STONE_PICKAXE("i1"), STONE_AXE("i1"), STONE_SHOVEL("i1"),
    STONE_HOE("i1"), STONE_SPEAR("i1"), IRON_SWORD("i1"), IRON_PICKAXE("i1"), IRON_AXE("i1"), IRON_SHOVEL("i1"),
    IRON_HOE("i1"), IRON_SPEAR("i1"), GOLDEN_SWORD("i1"), GOLDEN_PICKAXE("i1"), GOLDEN_AXE("i1"),
    GOLDEN_SHOVEL("i1"), GOLDEN_HOE("i1"), GOLDEN_SPEAR("i1"), DIAMOND_SWORD("i1"), DIAMOND_PICKAXE("i1"),
    DIAMOND_AXE("i1"), DIAMOND_SHOVEL("i1"), DIAMOND_HOE("i1"), DIAMOND_SPEAR("i1"), NETHERITE_SWORD("i1"),
    NETHERITE_PICKAXE("i1"), NETHERITE_AXE("i1"), NETHERITE_SHOVEL("i1"), NETHERITE_HOE("i1"),
    NETHERITE_SPEAR("i1"),
    LEATHER_HELMET("i1"), LEATHER_CHESTPLATE("i1"), LEATHER_LEGGINGS("i1"), LEATHER_BOOTS("i1"),
    GOLDEN_HELMET("i1"), GOLDEN_CHESTPLATE("i1"), GOLDEN_LEGGINGS("i1"), GOLDEN_BOOTS("i1"),
    IRON_HELMET("i1"), IRON_CHESTPLATE("i1"), IRON_LEGGINGS("i1"), IRON_BOOTS("i1"),
    DIAMOND_HELMET("i1"), DIAMOND_CHESTPLATE("i1"), DIAMOND_LEGGINGS("i1"), DIAMOND_BOOTS("i1"),
    NETHERITE_HELMET("i1"), NETHERITE_CHESTPLATE("i1"), NETHERITE_LEGGINGS("i1"), NETHERITE_BOOTS("i1"),
    BOW("i1"), CROSSBOW("i1"), ARROW("i"), SHIELD("i1"), TRIDENT("i1"), ELYTRA("i1"), FLINT_AND_STEEL("i1"),
    ENDER_PEARL("i6"), FIREWORK_ROCKET("i"), TOTEM_OF_UNDYING("i1"), SADDLE("i1"), OAK_BOAT("i1"),
    BUCKET("i6"), WATER_BUCKET("i1"), LAVA_BUCKET("i1"), MILK_BUCKET("i1"),
    GOLDEN_APPLE("i"), COOKED_BEEF("i"), BREAD("i"), CARROT("i"), POTATO("i"),
    DIAMOND("i"), IRON_INGOT("i"), RAW_IRON("i"), STICK("i"), ARMOR_STAND("i6"), BLAZE_POWDER("i"), BOOK("i"),
    CLOCK("i"), COMPASS("i"), EXPERIENCE_BOTTLE("i"), FEATHER("i"), GLOWSTONE_DUST("i"), GLOW_INK_SAC("i"),
    INK_SAC("i"), GRAY_DYE("i"), LIME_DYE("i"), MAGMA_CREAM("i"), MAP("i"), NAME_TAG("i"), PAPER("i"),
    RABBIT_FOOT("i"), SLIME_BALL("i"), WRITABLE_BOOK("i1");

    /** Tool and armour tiers by name prefix, with their durability (tools) and armour durability factor. */
    static final List<String> TIERS = List.of("WOODEN_", "STONE_", "IRON_", "GOLDEN_", "DIAMOND_", "NETHERITE_");
    private static final int[] TOOL_DURABILITY = {59, 131, 250, 32, 1561, 2031};
    private static final List<String> ARMOR_TIERS = List.of("LEATHER_", "GOLDEN_", "IRON_", "DIAMOND_", "NETHERITE_");
    private static final int[] ARMOR_FACTOR = {5, 7, 15, 33, 37};
    private static final List<String> ARMOR_PIECES = List.of("_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS");
    private static final int[] ARMOR_BASE = {11, 16, 15, 13};

    private final String spec;
    /** P, A, S, H or a space: the tool whose mineable tag holds this block. */
    final char tool;
    private final float hardness;
    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    Material(String spec) { this(spec, 0); }

    Material(String spec, double hardness) {
        this.spec = spec;
        this.hardness = (float) hardness;
        char t = ' ';
        for (char c : spec.toCharArray()) if ("PASH".indexOf(c) >= 0) t = c;
        this.tool = t;
    }

    private boolean has(char c) { return spec.indexOf(c) >= 0; }

    /** The tier index of a tool name (see TIERS), or -1. */
    static int tier(String name) {
        for (int i = 0; i < TIERS.size(); i++) if (name.startsWith(TIERS.get(i))) return i;
        return -1;
    }

    @Override public NamespacedKey getKey() { return key; }
    public boolean isBlock() { return has('b'); }
    public boolean isItem() { return has('i'); }
    public boolean isAir() { return has('a'); }
    public boolean isSolid() { return has('s'); }
    public boolean isOccluding() { return has('o'); }
    /** Whether the block is a full collision cube (sturdy on every face). */
    boolean isFullCube() { return has('c'); }
    public boolean isLegacy() { return false; }
    public float getHardness() { return hardness; }

    public float getSlipperiness() {
        return switch (this) {
            case ICE, PACKED_ICE, FROSTED_ICE -> 0.98f;
            case BLUE_ICE -> 0.989f;
            case SLIME_BLOCK -> 0.8f;
            default -> 0.6f;
        };
    }

    public int getMaxStackSize() { return has('1') ? 1 : has('6') ? 16 : 64; }

    public short getMaxDurability() {
        String n = name();
        int tier = tier(n);
        if (tier >= 0 && n.matches(".*_(SWORD|PICKAXE|AXE|SHOVEL|HOE|SPEAR)")) return (short) TOOL_DURABILITY[tier];
        for (int t = 0; t < ARMOR_TIERS.size(); t++) {
            for (int p = 0; p < ARMOR_PIECES.size(); p++) {
                if (n.equals(ARMOR_TIERS.get(t) + ARMOR_PIECES.get(p).substring(1))) {
                    return (short) (ARMOR_FACTOR[t] * ARMOR_BASE[p]);
                }
            }
        }
        return switch (this) {
            case BOW -> 384;
            case CROSSBOW -> 465;
            case SHIELD -> 336;
            case TRIDENT -> 250;
            case ELYTRA -> 432;
            case FLINT_AND_STEEL -> 64;
            default -> 0;
        };
    }

    /** The slot the item is worn in, or HAND. */
    public EquipmentSlot getEquipmentSlot() {
        String n = name();
        if (n.endsWith("_HELMET") || n.endsWith("_HEAD")) return EquipmentSlot.HEAD;
        if (n.endsWith("_CHESTPLATE") || this == ELYTRA) return EquipmentSlot.CHEST;
        if (n.endsWith("_LEGGINGS")) return EquipmentSlot.LEGS;
        if (n.endsWith("_BOOTS")) return EquipmentSlot.FEET;
        if (this == SHIELD) return EquipmentSlot.OFF_HAND;
        return this == SADDLE ? EquipmentSlot.SADDLE : EquipmentSlot.HAND;
    }

    /** A fresh default state of this block, of the matching BlockData kind. */
    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        // The state is built locally with no running server, where Paper gets it from the server
        // through Bukkit.createBlockData.
        return BlockDataImpl.create(this);
    }
}
