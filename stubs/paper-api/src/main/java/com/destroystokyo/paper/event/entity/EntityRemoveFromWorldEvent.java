// Stand-in for the Paper API: an entity left a world (removed, unloaded or changed world).
package com.destroystokyo.paper.event.entity;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityEvent;

public class EntityRemoveFromWorldEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    private final World world;

    public EntityRemoveFromWorldEvent(Entity entity, World world) {
        super(entity);
        this.world = world;
    }
}
