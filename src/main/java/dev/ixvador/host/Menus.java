package dev.ixvador.host;

import dev.ixvador.platform.GamePlayer;

/**
 * Opens game menus.
 */
public interface Menus {

    /**
     * Opens the main game menu for one player.
     */
    void openMain(GamePlayer player);
}
