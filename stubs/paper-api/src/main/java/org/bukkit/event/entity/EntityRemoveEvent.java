// Stand-in for the Paper API: an entity left the world for good, and why.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

public class EntityRemoveEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    private final Cause cause;

    public EntityRemoveEvent(Entity what, Cause cause) {
        super(what);
        this.cause = cause;
    }

    public Cause getCause() { return cause; }

    public enum Cause { DEATH, DESPAWN, DISCARD, DROP, EXPLODE, HIT, PICKUP, PLUGIN, UNLOAD }
}
