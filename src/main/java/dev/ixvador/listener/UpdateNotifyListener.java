/*
 * Passes each joining player, wrapped by PaperEntities.of, to UpdateChecker.onJoin, which decides
 * whether to show a notice.
 */
package dev.ixvador.listener;

import dev.ixvador.paper.PaperEntities;
import dev.ixvador.update.UpdateChecker;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Avisa quem entra, se há versão nova. */
public final class UpdateNotifyListener implements Listener {

    private final UpdateChecker updates;

    public UpdateNotifyListener(final UpdateChecker updates) {
        this.updates = updates;
    }

    /**
     * MONITOR priority, so the notice check runs after all other join handlers.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        this.updates.onJoin(PaperEntities.of(event.getPlayer()));
    }
}
