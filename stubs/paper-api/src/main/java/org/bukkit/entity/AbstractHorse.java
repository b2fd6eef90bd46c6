// Stand-in for the Paper API: a horse-like mount (its saddle is EquipmentSlot.SADDLE).
package org.bukkit.entity;

public interface AbstractHorse extends Vehicle, Tameable {
    int getDomestication();
    void setDomestication(int level);
    int getMaxDomestication();
    double getJumpStrength();
    void setJumpStrength(double strength);
    boolean isEatingGrass();
    void setEatingGrass(boolean eating);
    boolean isRearing();
    void setRearing(boolean rearing);
    boolean isEating();
    void setEating(boolean eating);
}
