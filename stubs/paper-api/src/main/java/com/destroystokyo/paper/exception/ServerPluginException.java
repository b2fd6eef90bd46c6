// Stand-in for the Paper API: an exception caught in a plugin's code.
package com.destroystokyo.paper.exception;

import org.bukkit.plugin.Plugin;

public class ServerPluginException extends ServerException {
    private final Plugin responsiblePlugin;

    public ServerPluginException(String message, Throwable cause, Plugin responsiblePlugin) {
        super(message, cause);
        this.responsiblePlugin = responsiblePlugin;
    }

    public Plugin getResponsiblePlugin() { return responsiblePlugin; }
}
