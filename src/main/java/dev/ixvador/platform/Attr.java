package dev.ixvador.platform;

/**
 * Attribute keys the bots read or write through {@link GameLiving}.
 */
public enum Attr {
    /** Armour points. */
    ARMOR("armor"),
    /** Armour toughness. */
    ARMOR_TOUGHNESS("armor_toughness"),
    /** Attack damage. */
    ATTACK_DAMAGE("attack_damage"),
    /** Attack speed. */
    ATTACK_SPEED("attack_speed"),
    /** A mob's follow range. */
    FOLLOW_RANGE("follow_range"),
    /** Maximum health. */
    MAX_HEALTH("max_health"),
    /** Movement speed. */
    MOVEMENT_SPEED("movement_speed");

    /**
     * The bare key, such as "max_health"; adding any namespace prefix is left to whoever resolves
     * it.
     */
    private final String key;

    Attr(String key) {
        this.key = key;
    }

    /** The attribute's key, without a namespace. */
    public String key() {
        // The same string for the whole run, since the field is final and set once per constant.
        return key;
    }
}
