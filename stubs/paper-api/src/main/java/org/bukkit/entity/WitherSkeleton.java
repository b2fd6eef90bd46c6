// Stand-in for the Paper API: a wither skeleton.
package org.bukkit.entity;

public interface WitherSkeleton extends AbstractSkeleton {
}
