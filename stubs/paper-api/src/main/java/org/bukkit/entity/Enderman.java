// Stand-in for the Paper API: an enderman.
package org.bukkit.entity;

public interface Enderman extends Monster {
}
