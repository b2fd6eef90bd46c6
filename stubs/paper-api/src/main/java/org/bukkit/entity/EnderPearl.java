// Stand-in for the Paper API: a thrown ender pearl.
package org.bukkit.entity;

public interface EnderPearl extends Projectile {
}
