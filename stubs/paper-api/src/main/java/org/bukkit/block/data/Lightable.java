// Stand-in for the Paper API: a block that can be lit.
package org.bukkit.block.data;

public interface Lightable extends BlockData {
    boolean isLit();
}
