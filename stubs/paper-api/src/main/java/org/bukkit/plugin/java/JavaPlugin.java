// Stand-in for the Paper API: the base class of a plugin's main class.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.SimpleLifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * The context (server, meta, folders) is set up before the subclass's field initializers run, so they may
 * already call getLogger(), getDataFolder(), getResource() and the rest. The stand-in loader supplies it
 * through {@link #prepare} right before it constructs the plugin class on the same thread.
 */
public abstract class JavaPlugin implements Plugin {
    private static final ThreadLocal<Context> PENDING = new ThreadLocal<>();

    private final Server server;
    private final PluginMeta meta;
    private final File dataFolder;
    private final File file;
    private final ClassLoader classLoader;
    private final Logger logger;
    private final SimpleLifecycleEventManager<Plugin> lifecycle = new SimpleLifecycleEventManager<>();
    private boolean enabled;

    private record Context(Server server, PluginMeta meta, File dataFolder, File file) {}

    /**
     * Stand-in loader hook: the next JavaPlugin constructed on this thread takes this context. file is the plugin
     * jar (or classes folder); resources come from the plugin class's loader.
     */
    public static void prepare(Server server, PluginMeta meta, File dataFolder, File file) {
        PENDING.set(new Context(server, meta, dataFolder, file));
    }

    public JavaPlugin() {
        Context c = PENDING.get();
        if (c == null) throw new IllegalStateException("JavaPlugin requires the server's plugin loader (JavaPlugin.prepare)");
        PENDING.remove();
        server = c.server();
        meta = c.meta();
        dataFolder = c.dataFolder();
        file = c.file();
        classLoader = getClass().getClassLoader();
        logger = Logger.getLogger(meta.getName());
    }

    @Override public String getName() { return meta.getName(); }
    @Override public PluginMeta getPluginMeta() { return meta; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }
    @Override public final boolean isEnabled() { return enabled; }

    /** Runs onEnable or onDisable when the state changes (called by the server's PluginManager). */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        // The plugin's own jar first, as the plugin class loader looks there before its parent.
        URL url = classLoader instanceof URLClassLoader u ? u.findResource(filename) : null;
        if (url == null) url = classLoader.getResource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a bundled resource into the data folder; an existing file is kept unless replace. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
            if (out.exists() && !replace) {
                logger.log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public String toString() { return meta.getName() + " v" + meta.getVersion(); }
}
