/*
 * Gathers the item types the menus draw with, each a package-private constant looked up once by
 * its upper-case name through ItemType.of. The class is only a holder, so gui code reads these
 * fields directly and never makes an instance of it.
 */
package dev.ixvador.gui;

import dev.ixvador.platform.ItemType;

/**
 * Materials the menus use, resolved by name. Internal to the GUI.
 */
final class MenuItems {

    /**
     * The private constructor means no instance can exist; every member is a static field.
     */
    private MenuItems() {
    }

    /**
     * These fields are set in declaration order when the class is first initialized. If any
     * ItemType.of call threw, the error would surface as an ExceptionInInitializerError at the
     * first use of any constant here.
     */
    static final ItemType ARMOR_STAND = ItemType.of("ARMOR_STAND");
    static final ItemType ARROW = ItemType.of("ARROW");
    static final ItemType BARRIER = ItemType.of("BARRIER");
    static final ItemType BLAZE_POWDER = ItemType.of("BLAZE_POWDER");
    static final ItemType BLUE_ICE = ItemType.of("BLUE_ICE");
    static final ItemType BOOK = ItemType.of("BOOK");
    static final ItemType CLOCK = ItemType.of("CLOCK");
    static final ItemType COMPARATOR = ItemType.of("COMPARATOR");
    static final ItemType COMPASS = ItemType.of("COMPASS");
    static final ItemType ENDER_PEARL = ItemType.of("ENDER_PEARL");
    static final ItemType EXPERIENCE_BOTTLE = ItemType.of("EXPERIENCE_BOTTLE");
    static final ItemType FEATHER = ItemType.of("FEATHER");
    static final ItemType GLOWSTONE_DUST = ItemType.of("GLOWSTONE_DUST");
    static final ItemType GLOW_INK_SAC = ItemType.of("GLOW_INK_SAC");
    static final ItemType GRAY_DYE = ItemType.of("GRAY_DYE");
    static final ItemType GRAY_STAINED_GLASS_PANE = ItemType.of("GRAY_STAINED_GLASS_PANE");
    static final ItemType GREEN_CONCRETE = ItemType.of("GREEN_CONCRETE");
    static final ItemType INK_SAC = ItemType.of("INK_SAC");
    static final ItemType IRON_SWORD = ItemType.of("IRON_SWORD");
    static final ItemType LAVA_BUCKET = ItemType.of("LAVA_BUCKET");
    static final ItemType LIME_CONCRETE = ItemType.of("LIME_CONCRETE");
    static final ItemType LIME_DYE = ItemType.of("LIME_DYE");
    static final ItemType LODESTONE = ItemType.of("LODESTONE");
    static final ItemType MAGMA_CREAM = ItemType.of("MAGMA_CREAM");
    static final ItemType MAP = ItemType.of("MAP");
    static final ItemType MILK_BUCKET = ItemType.of("MILK_BUCKET");
    static final ItemType NAME_TAG = ItemType.of("NAME_TAG");
    static final ItemType NETHERITE_SWORD = ItemType.of("NETHERITE_SWORD");
    static final ItemType OAK_DOOR = ItemType.of("OAK_DOOR");
    static final ItemType PAPER = ItemType.of("PAPER");
    static final ItemType PLAYER_HEAD = ItemType.of("PLAYER_HEAD");
    static final ItemType RABBIT_FOOT = ItemType.of("RABBIT_FOOT");
    static final ItemType RED_CONCRETE = ItemType.of("RED_CONCRETE");
    static final ItemType REPEATER = ItemType.of("REPEATER");
    static final ItemType SLIME_BALL = ItemType.of("SLIME_BALL");
    static final ItemType SPAWNER = ItemType.of("SPAWNER");
    static final ItemType TARGET = ItemType.of("TARGET");
    static final ItemType TNT = ItemType.of("TNT");
    static final ItemType WHITE_BANNER = ItemType.of("WHITE_BANNER");
    static final ItemType WRITABLE_BOOK = ItemType.of("WRITABLE_BOOK");
    /**
     * A new constant adds one more lookup at initialization. Its name is passed as written, in the
     * same upper-case underscore form as the others.
     */
    static final ItemType ZOMBIE_HEAD = ItemType.of("ZOMBIE_HEAD");
}
