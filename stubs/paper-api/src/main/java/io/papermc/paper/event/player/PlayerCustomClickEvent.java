// Stand-in for the Paper API: a player clicked a custom-click action (a dialog button).
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.key.Key;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerCustomClickEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    private final Key identifier;
    private final PlayerCommonConnection connection;
    private final DialogResponseView responseView;

    public PlayerCustomClickEvent(Key identifier, PlayerCommonConnection connection, DialogResponseView responseView) {
        this.identifier = identifier;
        this.connection = connection;
        this.responseView = responseView;
    }

    public Key getIdentifier() { return identifier; }
    public PlayerCommonConnection getCommonConnection() { return connection; }
    /** The dialog's input values, or null when the click came with none. */
    public DialogResponseView getDialogResponseView() { return responseView; }
}
