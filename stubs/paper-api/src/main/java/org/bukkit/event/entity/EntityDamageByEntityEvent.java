// Stand-in for the Paper API: damage dealt by another entity (EntityDamageEvent handlers see it too).
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageSource damageSource, double damage) {
        super(damagee, damageSource, damage);
        this.damager = damager;
    }
}
