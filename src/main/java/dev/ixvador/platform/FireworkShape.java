package dev.ixvador.platform;

/** The shape of a firework explosion. */
public enum FireworkShape {
    /** A ball burst. */
    BALL,
    /** A large ball burst. */
    BALL_LARGE,
    /** A star burst. */
    STAR,
    /** A burst. */
    BURST,
    /** A creeper-face burst. */
    CREEPER
}
