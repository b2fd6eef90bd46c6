// Stand-in for the Paper API: the state of a block (Material.createBlockData() makes one of the right kind).
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.SoundGroup;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.inventory.ItemStack;

public interface BlockData extends Cloneable {
    Material getMaterial();
    boolean isFaceSturdy(BlockFace face, BlockSupport support);
    boolean isReplaceable();
    SoundGroup getSoundGroup();
    /** How fast the item mines this block: the tool's tier speed when it is the right tool, else 1. */
    float getDestroySpeed(ItemStack itemStack);
    BlockData clone();
}
