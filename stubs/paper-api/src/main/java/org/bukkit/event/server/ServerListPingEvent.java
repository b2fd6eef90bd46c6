// Stand-in for the Paper API: a client asks for the server list entry.
package org.bukkit.event.server;

import net.kyori.adventure.text.Component;

import org.bukkit.event.HandlerList;

public class ServerListPingEvent extends ServerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    private Component motd;
    private int numPlayers;
    private int maxPlayers;

    public ServerListPingEvent(Component motd, int numPlayers, int maxPlayers) {
        super(true);
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public Component motd() { return motd; }
    public int getNumPlayers() { return numPlayers; }
    public void setNumPlayers(int numPlayers) { this.numPlayers = numPlayers; }
    /**
     * Paper also has setMaxPlayers and motd(Component), but this stub keeps both fixed.
     */
    public int getMaxPlayers() { return maxPlayers; }
}
