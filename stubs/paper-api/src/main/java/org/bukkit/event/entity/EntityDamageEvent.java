// Stand-in for the Paper API: an entity is about to take damage; listeners may change or cancel it.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final DamageSource damageSource;
    private double damage;

    public EntityDamageEvent(Entity damagee, DamageSource damageSource, double damage) {
        super(damagee);
        this.damageSource = damageSource;
        this.damage = damage;
    }

    public DamageSource getDamageSource() { return damageSource; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    /** The damage as dealt (the stand-in applies no armour reduction). */
    public double getFinalDamage() { return damage; }
}
