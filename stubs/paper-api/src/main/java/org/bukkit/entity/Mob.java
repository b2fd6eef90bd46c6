// Stand-in for the Paper API: a living entity with AI.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();
    void setTarget(LivingEntity target);
    boolean isAware();
    void setAware(boolean aware);
    Pathfinder getPathfinder();
}
