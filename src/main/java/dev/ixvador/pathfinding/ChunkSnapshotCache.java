package dev.ixvador.pathfinding;

import dev.ixvador.platform.GameServer;
import dev.ixvador.platform.GameWorld;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Builder of per-search snapshot grids, caching chunk snapshots per world.
 *
 * <p>{@link #capture} returns a grid of the chunks covering the request area,
 * freshly snapshotted or reused from a prior capture within a short TTL.
 * Nothing is ever loaded: chunks that are not loaded are left empty in the
 * grid. {@link #invalidate} evicts a single chunk.
 */
final class ChunkSnapshotCache {

    private static final int TTL_TICKS = 40;
    private static final int PURGE_AGE_TICKS = 200;

    private final GameServer server;
    private final Map<UUID, Map<Long, CostChunk>> worlds = new HashMap<>();

    ChunkSnapshotCache(GameServer server) {
        this.server = server;
    }

    /**
     * Build (or reuse) the snapshot grid covering the area around the given
     * block coordinates, at the given terrain scan radius. Chunks that are
     * not loaded are evicted from the cache and left null in the grid.
     */
    SnapshotGrid capture(GameWorld world, int centerX, int centerZ, int radiusBlocks) {
        long now = server.currentTick();
        Map<Long, CostChunk> cache = worlds.computeIfAbsent(world.id(), k -> new HashMap<>());

        // >> 4 floors toward negative infinity, so block -1 falls in chunk -1, not chunk 0.
        int minCx = (centerX - radiusBlocks) >> 4, maxCx = (centerX + radiusBlocks) >> 4;
        int minCz = (centerZ - radiusBlocks) >> 4, maxCz = (centerZ + radiusBlocks) >> 4;
        int sizeX = maxCx - minCx + 1;
        int sizeZ = maxCz - minCz + 1;
        int minY = world.minHeight();
        int maxY = world.maxHeight();

        // The grid is row-major by chunk z, matching the index on the line that fills it.
        CostChunk[] grid = new CostChunk[sizeX * sizeZ];
        for (int cz = minCz; cz <= maxCz; cz++) {
            for (int cx = minCx; cx <= maxCx; cx++) {
                long key = key(cx, cz);
                CostChunk c = cache.get(key);
                // Entries older than 40 ticks are re-snapshotted. If the chunk has since unloaded,
                // the stale entry is removed instead of reused.
                if (c == null || now - c.capturedTick > TTL_TICKS) {
                    if (!world.isChunkLoaded(cx, cz)) {
                        cache.remove(key);
                        continue;
                    }
                    c = new CostChunk(world.chunkSnapshot(cx, cz), minY, maxY, now);
                    cache.put(key, c);
                }
                grid[(cx - minCx) + (cz - minCz) * sizeX] = c;
            }
        }
        return new SnapshotGrid(grid, minCx, minCz, sizeX, sizeZ, minY, maxY);
    }

    void invalidate(GameWorld world, int blockX, int blockZ) {
        Map<Long, CostChunk> cache = worlds.get(world.id());
        if (cache != null) cache.remove(key(blockX >> 4, blockZ >> 4));
    }

    void purge() {
        long now = server.currentTick();
        Iterator<Map.Entry<UUID, Map<Long, CostChunk>>> wit = worlds.entrySet().iterator();
        while (wit.hasNext()) {
            Map.Entry<UUID, Map<Long, CostChunk>> e = wit.next();
            // Cache entries for worlds the server no longer knows are dropped whole.
            if (server.world(e.getKey()) == null) {
                wit.remove();
                continue;
            }
            // Chunks older than 200 ticks are dropped, even inside worlds still in use.
            e.getValue().values().removeIf(c -> now - c.capturedTick > PURGE_AGE_TICKS);
        }
    }

    void clear() {
        worlds.clear();
    }

    private static long key(int cx, int cz) {
        // cz is masked so that a negative cz cannot sign-extend over cx in the high 32 bits. For
        // example, cz = -1 only sets the low 32 bits.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }
}
