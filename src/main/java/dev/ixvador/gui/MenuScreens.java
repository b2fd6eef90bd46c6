package dev.ixvador.gui;

import dev.ixvador.platform.GamePlayer;

/**
 * Shows {@link Menu}s to players and reports clicks back to each slot's action.
 */
public interface MenuScreens {

    /**
     * A slot set without an action has Menu.action return null for it.
     */
    void open(GamePlayer player, Menu menu);

    void close(GamePlayer player);

    /**
     * Prompt {@code player} for a line of text as described by {@code prompt}.
     */
    void askText(GamePlayer player, TextPrompt prompt);
}
