package dev.ixvador.platform;

/** A gamerule the bots care about. */
public enum GameRule {
    /** Whether players can damage other players. */
    PVP,
    /** Whether health regenerates naturally. */
    NATURAL_HEALTH_REGENERATION,
    /** Whether death messages are shown. */
    SHOW_DEATH_MESSAGES
}
