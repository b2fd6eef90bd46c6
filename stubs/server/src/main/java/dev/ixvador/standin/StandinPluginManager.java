// Stand-in for the Paper server: the loaded plugins and event dispatch to their listeners.
package dev.ixvador.standin;

import com.destroystokyo.paper.event.server.ServerExceptionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class StandinPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Object listener, Method method, Class<?> type, EventPriority priority,
                           boolean ignoreCancelled) {}

    private final StandinServer server;
    private final List<Plugin> plugins = new ArrayList<>();
    /** By priority, then registration order; replaced whole on change, so a dispatch sees a fixed list. */
    private volatile List<Handler> handlers = List.of();

    StandinPluginManager(StandinServer server) { this.server = server; }

    void add(Plugin plugin) { plugins.add(plugin); }

    @Override public Plugin[] getPlugins() { return plugins.toArray(Plugin[]::new); }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            server.report("Error occurred while enabling " + plugin + " (Is it up to date?)", e, null);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            server.report("Error occurred while disabling " + plugin, e, null);
        }
        server.getScheduler().cancelTasks(plugin);
        synchronized (this) {
            handlers = handlers.stream().filter(h -> h.plugin != plugin).toList();
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        List<Handler> added = new ArrayList<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler h = m.getAnnotation(EventHandler.class);
                if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                added.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], h.priority(), h.ignoreCancelled()));
            }
        }
        synchronized (this) {
            List<Handler> all = new ArrayList<>(handlers);
            all.addAll(added);
            all.sort(Comparator.comparing(Handler::priority));
            handlers = List.copyOf(all);
        }
    }

    @Override
    public void callEvent(Event event) {
        // Unlike Paper, there is no thread check here, and Paper throws IllegalStateException when
        // an event is called on the wrong thread for its async flag.
        for (Handler h : handlers) {
            // As in Paper, a plugin that is not enabled (or is being disabled) gets no events.
            if (!h.type.isInstance(event) || !h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                if (event instanceof ServerExceptionEvent) e.getCause().printStackTrace();
                else server.report("Could not pass event " + event.getEventName() + " to " + h.plugin, e.getCause(), h.plugin);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
