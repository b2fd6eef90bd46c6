// Stand-in for the Paper API: a game event (a vibration: a step, a block placed...) happened in a world.
package org.bukkit.event.world;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class GenericGameEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final Location location;
    private final Entity entity;

    public GenericGameEvent(Location location, Entity entity) {
        this.location = location;
        this.entity = entity;
    }

    /** Where it happened. */
    public Location getLocation() { return location; }
    /** The entity that caused it, or null. */
    public Entity getEntity() { return entity; }
}
