// Stand-in for the Paper API: a skeleton-like mob.
package org.bukkit.entity;

public interface AbstractSkeleton extends Monster {
}
