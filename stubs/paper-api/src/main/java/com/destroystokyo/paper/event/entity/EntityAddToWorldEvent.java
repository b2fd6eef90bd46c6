// Stand-in for the Paper API: an entity was added to a world (spawned or loaded).
package com.destroystokyo.paper.event.entity;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityEvent;

public class EntityAddToWorldEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    private final World world;

    public EntityAddToWorldEvent(Entity entity, World world) {
        super(entity);
        this.world = world;
    }
}
