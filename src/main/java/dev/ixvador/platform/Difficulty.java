package dev.ixvador.platform;

/**
 * A world difficulty.
 */
public enum Difficulty {
    /** Peaceful. */
    PEACEFUL,
    /** Easy. */
    EASY,
    /** Normal. */
    NORMAL,
    /** Hard. */
    HARD
}
