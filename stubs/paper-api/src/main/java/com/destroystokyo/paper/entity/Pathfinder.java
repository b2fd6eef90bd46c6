// Stand-in for the Paper API: a mob's path navigation.
package com.destroystokyo.paper.entity;

public interface Pathfinder {
    /** Drops the current path; the target stays. */
    void stopPathfinding();
}
