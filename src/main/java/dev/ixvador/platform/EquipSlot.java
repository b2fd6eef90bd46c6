package dev.ixvador.platform;

/**
 * An equipment slot on a {@link GameLiving}: the hands, the four armour slots, and the {@link #BODY}/{@link #SADDLE} slots.
 */
public enum EquipSlot {
    /** The main hand. */
    HAND,
    /** The off hand. */
    OFF_HAND,
    /** Boots. */
    FEET,
    /** Leggings. */
    LEGS,
    /** Chestplate. */
    CHEST,
    /** Helmet. */
    HEAD,
    /** Body armour. */
    BODY,
    /** A saddle. */
    SADDLE
}
