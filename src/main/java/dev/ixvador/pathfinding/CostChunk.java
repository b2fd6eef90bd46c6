/*
 * Decodes a chunk snapshot's block costs lazily, one 16-block-high section at a time, caching each
 * decoded section in an atomic array that threads can share. Each section is a 4096-byte table
 * filled from BlockCosts.
 */
package dev.ixvador.pathfinding;

import dev.ixvador.platform.BlockSnapshot;

import java.util.concurrent.atomic.AtomicReferenceArray;

/** Chunk snapshot whose block costs are decoded lazily, one 16-block section at a time. */
final class CostChunk {
    final BlockSnapshot snapshot;
    final int minY;
    final long capturedTick;
    private final AtomicReferenceArray<byte[]> sections;

    CostChunk(BlockSnapshot snapshot, int minY, int maxY, long capturedTick) {
        this.snapshot = snapshot;
        this.minY = minY;
        this.capturedTick = capturedTick;
        // One slot per section, counted from minY. For example, minY -64 and maxY 320 give (384 >>
        // 4) + 1 = 25 slots.
        this.sections = new AtomicReferenceArray<>(((maxY - minY) >> 4) + 1);
    }

    byte cost(int lx, int y, int lz) {
        int sy = (y - minY) >> 4;
        byte[] sec = sections.get(sy);
        if (sec == null) {
            sec = scanSection(minY + (sy << 4));
            // Only the first stored array is kept. A losing thread returns its own copy, which was
            // decoded from the same snapshot.
            sections.compareAndSet(sy, null, sec);
        }
        // Here - binds tighter than &, so y = -50 with minY -64 gives ly 14 and index lx | lz<<4 |
        // 14<<8.
        return sec[lx | (lz << 4) | ((y - minY & 15) << 8)];
    }

    /** Decode one section. Racing builders are idempotent. */
    private byte[] scanSection(int baseY) {
        byte[] out = new byte[16 * 16 * 16];
        for (int ly = 0; ly < 16; ly++) {
            int y = baseY + ly;
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    int type = snapshot.typeId(lx, y, lz);
                    byte c = BlockCosts.cost(type);
                    // Waterlogged free blocks count as water.
                    if (c == CostProvider.AIR && BlockCosts.waterloggable(type) && snapshot.waterlogged(lx, y, lz)) {
                        c = CostProvider.WATER;
                    }
                    out[lx | (lz << 4) | (ly << 8)] = c;
                }
            }
        }
        return out;
    }
}
