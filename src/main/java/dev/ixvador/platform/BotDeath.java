package dev.ixvador.platform;

/**
 * A handle for customising how a bot body dies — reading the cause and setting its drops and experience.
 */
public interface BotDeath {

    /** The cause of death. */
    DamageInfo source();

    /** Removes all drops. */
    void clearDrops();

    /** Adds a dropped item. */
    void addDrop(GameItem item);

    /** Sets the experience dropped. */
    void setDroppedExp(int exp);
}
