// Stand-in for the Paper API: a mob that grows up.
package org.bukkit.entity;

public interface Ageable extends Mob {
    boolean isAdult();
}
