// Stand-in for the Paper API: the warden.
package org.bukkit.entity;

public interface Warden extends Monster {
    /** Adds amount to the anger toward entity. */
    void increaseAnger(Entity entity, int amount);
}
