package dev.ixvador.platform;

/** A player's game mode. */
public enum GameMode {
    /**
     * Read through GamePlayer.gameMode() and written through setGameMode().
     */
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
