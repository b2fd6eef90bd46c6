/*
 * Forwards exceptions that Paper blames on this plugin to the error tracker as unhandled errors:
 * the handler drops exceptions from other plugins and non-plugin sources, unwraps the cause when
 * there is one, and reports it only if the context has an error tracker service.
 */
package dev.ixvador.libs.faststats.bukkit;

import com.destroystokyo.paper.event.server.ServerExceptionEvent;
import com.destroystokyo.paper.exception.ServerPluginException;

import dev.ixvador.libs.faststats.FastStatsContext;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

record PaperEventListener(Plugin plugin, FastStatsContext context) implements Listener {

  @EventHandler(priority = EventPriority.MONITOR)
  public void onServerException(final ServerExceptionEvent event) {
    if (!(event.getException() instanceof final ServerPluginException exception)) return;
    if (!exception.getResponsiblePlugin().equals(plugin)) return;

    // The wrapper exception is reported only when it has no cause, so the tracker sees the error
    // the plugin code actually threw.
    final Throwable error = exception.getCause() != null
      ? exception.getCause()
      : exception;

    context.errorTrackerService()
      .ifPresent(service -> service.globalErrorTracker()
        .trackError(error)
        .handled(false));
  }
}
