// Stand-in for the Paper API: a mob's path navigation.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.Mob;

public interface Pathfinder {
    Mob getEntity();
    /** Drops the current path; the target stays. */
    void stopPathfinding();
    boolean hasPath();
    boolean moveTo(Location location);
}
