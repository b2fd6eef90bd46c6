// Stand-in for the Paper API: the ender dragon.
package org.bukkit.entity;

public interface EnderDragon extends Mob, Enemy {
}
