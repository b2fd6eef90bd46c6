package dev.ixvador.pathfinding;

/**
 * Axis-aligned grid of {@link CostChunk}s with a fixed Y range. Chunks outside the grid or not
 * captured are treated as avoided, so the search never plans through terrain it has not seen.
 */
public final class SnapshotGrid implements CostProvider {

    private final CostChunk[] chunks;
    private final int minChunkX;
    private final int minChunkZ;
    private final int sizeX;
    private final int sizeZ;
    private final int minY;
    private final int maxY;

    SnapshotGrid(CostChunk[] chunks, int minChunkX, int minChunkZ, int sizeX, int sizeZ, int minY, int maxY) {
        this.chunks = chunks;
        this.minChunkX = minChunkX;
        this.minChunkZ = minChunkZ;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.minY = minY;
        this.maxY = maxY;
    }

    public int minY() {
        return minY;
    }

    public int maxY() {
        return maxY;
    }

    @Override
    public byte cost(int x, int y, int z) {
        // maxY is exclusive. Below the grid is avoided, while at or above maxY counts as open air.
        if (y < minY || y >= maxY) return y < minY ? CostProvider.AVOID : CostProvider.AIR;
        // The arithmetic shift floors negative coordinates: x = -1 gives chunk -1, local column
        // 15.
        int cx = (x >> 4) - minChunkX;
        int cz = (z >> 4) - minChunkZ;
        if (cx < 0 || cz < 0 || cx >= sizeX || cz >= sizeZ) return CostProvider.AVOID;
        // Row-major with X varying fastest. Slots left null are chunks that were not captured.
        CostChunk c = chunks[cx + cz * sizeX];
        if (c == null) return CostProvider.AVOID;
        return c.cost(x & 15, y, z & 15);
    }
}
