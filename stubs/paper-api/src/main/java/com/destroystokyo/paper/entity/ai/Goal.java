// Stand-in for the Paper API: a mob AI goal a plugin adds through MobGoals.
package com.destroystokyo.paper.entity.ai;

import java.util.EnumSet;

import org.bukkit.entity.Mob;

public interface Goal<T extends Mob> {
    boolean shouldActivate();

    default boolean shouldStayActive() { return shouldActivate(); }
    default void start() {}
    default void stop() {}
    default void tick() {}

    GoalKey<T> getKey();
    /** The controls this goal takes (goals sharing a type do not run together). */
    EnumSet<GoalType> getTypes();
}
