// Stand-in for the Paper API: a piglin-like mob.
package org.bukkit.entity;

public interface PiglinAbstract extends Monster, Ageable {
}
