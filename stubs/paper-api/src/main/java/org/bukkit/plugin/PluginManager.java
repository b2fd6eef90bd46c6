// Stand-in for the Paper API: plugins and event dispatch, implemented by the stand-in server.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin[] getPlugins();
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    /** Registers every @EventHandler method of listener (one Event parameter) for plugin. */
    void registerEvents(Listener listener, Plugin plugin);
    /**
     * Runs the handlers whose parameter type accepts the event, by priority LOWEST..MONITOR, skipping
     * ignoreCancelled ones while the event is cancelled. Synchronous: the event's state is final on return.
     */
    void callEvent(Event event);
}
