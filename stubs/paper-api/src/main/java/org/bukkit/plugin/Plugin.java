// Stand-in for the Paper API: a loaded plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin extends LifecycleEventOwner {
    String getName();
    @Override PluginMeta getPluginMeta();
    File getDataFolder();
    Server getServer();
    Logger getLogger();
    boolean isEnabled();
    /** A file bundled in the plugin jar, or null. */
    InputStream getResource(String filename);
    void saveResource(String resourcePath, boolean replace);
    LifecycleEventManager<Plugin> getLifecycleManager();
    void onLoad();
    void onEnable();
    void onDisable();
}
