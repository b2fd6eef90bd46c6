/*
 * Holds shared ItemType constants, each made by ItemType.of, which interns by name in a concurrent
 * map. So every constant is the very object that any later of or register call with the same name
 * returns. Because register writes its id, traits and durability onto that interned object, these
 * constants pick up registration whether it runs before or after this class loads. Code may
 * therefore compare types with == against them.
 */
package dev.ixvador.platform;

/** Item types the game compares against by name. */
public final class Items {
    /**
     * A constant is usable before registration. Until register runs for its name, id() is -1,
     * is(...) is false for every trait, maxDurability() is 0 and ItemType.find returns null for
     * the name, while ItemType.of still returns this object.
     */
    public static final ItemType AIR = ItemType.of("AIR");
    public static final ItemType BOW = ItemType.of("BOW");
    public static final ItemType BUCKET = ItemType.of("BUCKET");
    public static final ItemType CARROT = ItemType.of("CARROT");
    public static final ItemType COOKED_BEEF = ItemType.of("COOKED_BEEF");
    public static final ItemType CROSSBOW = ItemType.of("CROSSBOW");
    public static final ItemType DIAMOND = ItemType.of("DIAMOND");
    public static final ItemType DIAMOND_BLOCK = ItemType.of("DIAMOND_BLOCK");
    public static final ItemType DIAMOND_ORE = ItemType.of("DIAMOND_ORE");
    public static final ItemType DEEPSLATE_DIAMOND_ORE = ItemType.of("DEEPSLATE_DIAMOND_ORE");
    public static final ItemType DIAMOND_BOOTS = ItemType.of("DIAMOND_BOOTS");
    public static final ItemType DIAMOND_CHESTPLATE = ItemType.of("DIAMOND_CHESTPLATE");
    public static final ItemType DIAMOND_HELMET = ItemType.of("DIAMOND_HELMET");
    public static final ItemType DIAMOND_LEGGINGS = ItemType.of("DIAMOND_LEGGINGS");
    /**
     * Trait checks such as DIAMOND_PICKAXE.is(ItemTrait.PICKAXE) read the bit mask that register
     * stored. For example, a type registered with SWORD and AXE holds bits 1 and 2, mask 3, so
     * is(SWORD) and is(AXE) are true while is(PICKAXE), bit 4, is false.
     */
    public static final ItemType DIAMOND_PICKAXE = ItemType.of("DIAMOND_PICKAXE");
    public static final ItemType DIAMOND_SPEAR = ItemType.of("DIAMOND_SPEAR");
    public static final ItemType DIAMOND_SWORD = ItemType.of("DIAMOND_SWORD");
    public static final ItemType ELYTRA = ItemType.of("ELYTRA");
    public static final ItemType ENDER_PEARL = ItemType.of("ENDER_PEARL");
    public static final ItemType FIREWORK_ROCKET = ItemType.of("FIREWORK_ROCKET");
    public static final ItemType FLINT_AND_STEEL = ItemType.of("FLINT_AND_STEEL");
    public static final ItemType GOLDEN_APPLE = ItemType.of("GOLDEN_APPLE");
    public static final ItemType GOLDEN_BOOTS = ItemType.of("GOLDEN_BOOTS");
    public static final ItemType GOLDEN_CHESTPLATE = ItemType.of("GOLDEN_CHESTPLATE");
    public static final ItemType GOLDEN_HELMET = ItemType.of("GOLDEN_HELMET");
    public static final ItemType GOLDEN_LEGGINGS = ItemType.of("GOLDEN_LEGGINGS");
    public static final ItemType IRON_BLOCK = ItemType.of("IRON_BLOCK");
    public static final ItemType IRON_INGOT = ItemType.of("IRON_INGOT");
    public static final ItemType RAW_IRON = ItemType.of("RAW_IRON");
    public static final ItemType IRON_ORE = ItemType.of("IRON_ORE");
    public static final ItemType DEEPSLATE_IRON_ORE = ItemType.of("DEEPSLATE_IRON_ORE");
    public static final ItemType IRON_BOOTS = ItemType.of("IRON_BOOTS");
    public static final ItemType IRON_CHESTPLATE = ItemType.of("IRON_CHESTPLATE");
    public static final ItemType IRON_HELMET = ItemType.of("IRON_HELMET");
    public static final ItemType IRON_LEGGINGS = ItemType.of("IRON_LEGGINGS");
    public static final ItemType IRON_SPEAR = ItemType.of("IRON_SPEAR");
    public static final ItemType IRON_SWORD = ItemType.of("IRON_SWORD");
    public static final ItemType LAVA_BUCKET = ItemType.of("LAVA_BUCKET");
    public static final ItemType LEATHER_BOOTS = ItemType.of("LEATHER_BOOTS");
    public static final ItemType LEATHER_CHESTPLATE = ItemType.of("LEATHER_CHESTPLATE");
    public static final ItemType LEATHER_HELMET = ItemType.of("LEATHER_HELMET");
    public static final ItemType LEATHER_LEGGINGS = ItemType.of("LEATHER_LEGGINGS");
    public static final ItemType NETHERITE_BOOTS = ItemType.of("NETHERITE_BOOTS");
    public static final ItemType NETHERITE_CHESTPLATE = ItemType.of("NETHERITE_CHESTPLATE");
    public static final ItemType NETHERITE_HELMET = ItemType.of("NETHERITE_HELMET");
    public static final ItemType NETHERITE_LEGGINGS = ItemType.of("NETHERITE_LEGGINGS");
    public static final ItemType NETHERITE_SPEAR = ItemType.of("NETHERITE_SPEAR");
    public static final ItemType NETHERITE_SWORD = ItemType.of("NETHERITE_SWORD");
    /**
     * Names must match the registered spelling exactly, case included, since lookup is by plain
     * string key; a differently spelled name interns a separate type that never gets an id.
     */
    public static final ItemType OAK_BOAT = ItemType.of("OAK_BOAT");
    public static final ItemType POTATO = ItemType.of("POTATO");
    public static final ItemType SADDLE = ItemType.of("SADDLE");
    public static final ItemType SHIELD = ItemType.of("SHIELD");
    public static final ItemType STONE_SPEAR = ItemType.of("STONE_SPEAR");
    public static final ItemType STONE_SWORD = ItemType.of("STONE_SWORD");
    public static final ItemType TNT = ItemType.of("TNT");
    public static final ItemType TOTEM_OF_UNDYING = ItemType.of("TOTEM_OF_UNDYING");
    public static final ItemType TRIDENT = ItemType.of("TRIDENT");
    public static final ItemType WATER_BUCKET = ItemType.of("WATER_BUCKET");
    public static final ItemType WOODEN_AXE = ItemType.of("WOODEN_AXE");
    public static final ItemType WOODEN_SWORD = ItemType.of("WOODEN_SWORD");

    /**
     * No instances: the class only holds constants, which are created on its first use.
     */
    private Items() {}
}
