package dev.ixvador.platform;

/**
 * A view of block types and waterlogging by position, read through ids instead of live blocks.
 */
public interface BlockSnapshot {

    /** The {@link BlockType#id id} of the block at this position. */
    int typeId(int x, int y, int z);

    /** Whether the block at this position is waterlogged. */
    boolean waterlogged(int x, int y, int z);
}
