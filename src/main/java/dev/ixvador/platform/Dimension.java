package dev.ixvador.platform;

/**
 * The dimension a {@link GameWorld} belongs to.
 */
public enum Dimension {
    /** The overworld. */
    NORMAL,
    /** The nether. */
    NETHER,
    /** The end. */
    THE_END,
    /** Any other dimension. */
    CUSTOM
}
