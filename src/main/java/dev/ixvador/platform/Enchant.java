package dev.ixvador.platform;

/**
 * Enchantments the bots account for, read off an item through {@link GameItem#enchantLevel(Enchant)}.
 */
public enum Enchant {
    /** Bane of arthropods. */
    BANE_OF_ARTHROPODS("bane_of_arthropods"),
    /** Efficiency. */
    EFFICIENCY("efficiency"),
    /** Fire aspect. */
    FIRE_ASPECT("fire_aspect"),
    /** Knockback. */
    KNOCKBACK("knockback"),
    /** Loyalty. */
    LOYALTY("loyalty"),
    /** Protection. */
    PROTECTION("protection"),
    /** Sharpness. */
    SHARPNESS("sharpness"),
    /** Smite. */
    SMITE("smite"),
    /** Sweeping edge. */
    SWEEPING_EDGE("sweeping_edge");

    /**
     * The bare key, such as "sharpness", without a namespace prefix. It is final and fixed per
     * constant.
     */
    private final String key;

    Enchant(String key) {
        this.key = key;
    }

    /** The enchantment's key, without a namespace. */
    public String key() {
        // Mapping this key to the platform's enchantment is done outside this enum.
        return key;
    }
}
