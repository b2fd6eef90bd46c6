/*
 * Reads block types and waterlogging from a Bukkit chunk snapshot for neutral code, using
 * chunk-relative coordinates.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.BlockSnapshot;

import org.bukkit.ChunkSnapshot;
import org.bukkit.block.data.Waterlogged;

/** A Bukkit {@link ChunkSnapshot} as a neutral {@link BlockSnapshot}. */
final class PaperChunkSnapshot implements BlockSnapshot {

    private final ChunkSnapshot snapshot;

    PaperChunkSnapshot(ChunkSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public int typeId(int x, int y, int z) {
        // The Material ordinal is returned as the type id, the same number PaperBlocks uses as a
        // BlockType id.
        return snapshot.getBlockType(x, y, z).ordinal();
    }

    @Override
    public boolean waterlogged(int x, int y, int z) {
        // False for blocks that cannot hold water.
        return snapshot.getBlockData(x, y, z) instanceof Waterlogged water && water.isWaterlogged();
    }
}
