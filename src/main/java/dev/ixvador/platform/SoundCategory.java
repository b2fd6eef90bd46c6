package dev.ixvador.platform;

/** The categories the game plays sounds under. */
public enum SoundCategory {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL,
    PLAYERS, AMBIENT, VOICE, UI
}
