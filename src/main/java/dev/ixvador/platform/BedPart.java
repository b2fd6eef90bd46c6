package dev.ixvador.platform;

/**
 * Which half of a two-block bed a position is on.
 */
public enum BedPart {
    /** A non-bed block. */
    NONE,
    /** The foot half of a bed. */
    FOOT,
    /** The head half of a bed. */
    HEAD
}
