// Stand-in for the Paper API: a frozen copy of a chunk's blocks (x and z are 0..15 in the chunk).
package org.bukkit;

import org.bukkit.block.data.BlockData;

public interface ChunkSnapshot {
    Material getBlockType(int x, int y, int z);
    BlockData getBlockData(int x, int y, int z);
}
