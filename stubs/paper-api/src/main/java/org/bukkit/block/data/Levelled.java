// Stand-in for the Paper API: a block with a level, such as a fluid.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();
}
