// Stand-in for the Paper API: a breeze.
package org.bukkit.entity;

public interface Breeze extends Monster {
}
