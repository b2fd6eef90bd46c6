// Stand-in for the Paper API: a loaded 16x16 column of a world, implemented by the stand-in server.
package org.bukkit;

public interface Chunk {
    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain);
    LoadLevel getLoadLevel();

    enum LoadLevel { INACCESSIBLE, BORDER, TICKING, ENTITY_TICKING, UNLOADED }
}
