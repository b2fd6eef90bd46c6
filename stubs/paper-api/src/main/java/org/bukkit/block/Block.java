// Stand-in for the Paper API: one block position of a world, implemented by the stand-in server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Block getRelative(BlockFace face);
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    void setBlockData(BlockData data, boolean applyPhysics);
    /** Breaks the block as if mined with tool, dropping its item; false if nothing was broken. */
    boolean breakNaturally(ItemStack tool, boolean triggerEffect);
    boolean isPassable();
    boolean isReplaceable();
    boolean isLiquid();
    byte getLightLevel();
    byte getLightFromSky();
    /** The block's collision box in world coordinates (empty at the block's corner when it has none). */
    BoundingBox getBoundingBox();
}
