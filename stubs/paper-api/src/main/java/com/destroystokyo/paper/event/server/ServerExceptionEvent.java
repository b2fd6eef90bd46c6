// Stand-in for the Paper API: the server caught an exception (thrown by a plugin, a task, a handler...).
package com.destroystokyo.paper.event.server;

import com.destroystokyo.paper.exception.ServerException;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ServerExceptionEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    private final ServerException exception;

    public ServerExceptionEvent(ServerException exception) { this.exception = exception; }

    public ServerException getException() { return exception; }
}
