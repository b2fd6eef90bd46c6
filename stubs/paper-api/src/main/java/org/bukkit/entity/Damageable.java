// Stand-in for the Paper API: an entity with health.
package org.bukkit.entity;

import org.bukkit.damage.DamageSource;

public interface Damageable extends Entity {
    double getHealth();
    /** Throws IllegalArgumentException outside 0..max health. */
    void setHealth(double health);
    void damage(double amount);
    void damage(double amount, DamageSource damageSource);
}
