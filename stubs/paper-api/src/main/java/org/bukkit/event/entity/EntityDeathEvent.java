// Stand-in for the Paper API: a living entity died; its drops and experience can be changed.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final DamageSource damageSource;
    private final List<ItemStack> drops;
    private int dropExp;

    /** drops is the mutable list the server drops afterwards. */
    public EntityDeathEvent(LivingEntity what, DamageSource damageSource, List<ItemStack> drops, int droppedExp) {
        super(what);
        this.damageSource = damageSource;
        this.drops = drops;
        this.dropExp = droppedExp;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public DamageSource getDamageSource() { return damageSource; }
    public List<ItemStack> getDrops() { return drops; }
    /**
     * Paper also has getDroppedExp to read this back; this stub only sets it.
     */
    public void setDroppedExp(int exp) { dropExp = exp; }
}
