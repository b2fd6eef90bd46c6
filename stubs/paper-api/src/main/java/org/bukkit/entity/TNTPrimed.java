// Stand-in for the Paper API: lit TNT.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    int getFuseTicks();
    void setFuseTicks(int fuseTicks);
    /** Who lit it, or null. */
    Entity getSource();
    void setSource(Entity source);
}
