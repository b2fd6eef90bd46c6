// Stand-in for the Paper API: a zombified piglin.
package org.bukkit.entity;

public interface PigZombie extends Zombie {
}
