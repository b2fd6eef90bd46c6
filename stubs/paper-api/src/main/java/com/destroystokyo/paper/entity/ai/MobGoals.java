// Stand-in for the Paper API: the goals of mobs, implemented by the stand-in server (which runs them).
package com.destroystokyo.paper.entity.ai;

import org.bukkit.entity.Mob;

public interface MobGoals {
    /** Lower priority numbers run first. */
    <T extends Mob> void addGoal(T mob, int priority, Goal<T> goal);
    <T extends Mob> boolean hasGoal(T mob, GoalKey<T> key);
}
