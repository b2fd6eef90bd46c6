// Stand-in for the Paper API: an animal that can be tamed.
package org.bukkit.entity;

public interface Tameable extends Animals {
    boolean isTamed();
    void setTamed(boolean tame);
}
