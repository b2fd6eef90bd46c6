// Stand-in for the Paper API: a horse-like mount (its saddle is EquipmentSlot.SADDLE).
package org.bukkit.entity;

public interface AbstractHorse extends Vehicle, Tameable {
    int getDomestication();
    void setDomestication(int level);
    int getMaxDomestication();
    double getJumpStrength();
    void setEatingGrass(boolean eating);
    void setRearing(boolean rearing);
    void setEating(boolean eating);
}
