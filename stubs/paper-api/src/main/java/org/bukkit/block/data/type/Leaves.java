// Stand-in for the Paper API: leaves; persistent ones never decay.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Leaves extends Waterlogged {
    boolean isPersistent();
    void setPersistent(boolean persistent);
    int getDistance();
    void setDistance(int distance);
}
