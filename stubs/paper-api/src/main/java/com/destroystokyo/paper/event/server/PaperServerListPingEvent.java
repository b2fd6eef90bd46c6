// Stand-in for the Paper API: the server list ping, with the player sample shown on hover.
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.server.ServerListPingEvent;

public class PaperServerListPingEvent extends ServerListPingEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    private final List<ListedPlayerInfo> listedPlayers = new ArrayList<>();
    private boolean cancelled;

    public PaperServerListPingEvent(Component motd, int numPlayers, int maxPlayers) {
        super(motd, numPlayers, maxPlayers);
    }

    /** The mutable player sample. */
    public List<ListedPlayerInfo> getListedPlayers() { return listedPlayers; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public record ListedPlayerInfo(String name, UUID id) {}
}
