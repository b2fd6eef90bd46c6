package dev.ixvador.platform;

import dev.ixvador.util.Box;
import dev.ixvador.util.Face;
import dev.ixvador.util.Pos;

/** A position in a world, read through to the live state. */
public interface GameBlock {
    GameWorld world();
    int x();
    int y();
    int z();

    /**
     * Builds a new Pos from the three coordinates on every call.
     */
    default Pos pos() {
        return new Pos(x(), y(), z());
    }

    default GameBlock relative(int dx, int dy, int dz) {
        // Adds the offsets to this block's coordinates and asks the world for that block. Any
        // range handling comes from GameWorld.block.
        return world().block(x() + dx, y() + dy, z() + dz);
    }

    default GameBlock relative(Face face) {
        // Uses the face's modX, modY and modZ as the offsets.
        return relative(face.modX(), face.modY(), face.modZ());
    }

    BlockType type();
    /**
     * The one-argument form always passes true for physics. Call the two-argument form to set a
     * block without it.
     */
    default void setType(BlockType type) { setType(type, true); }
    void setType(BlockType type, boolean physics);
    /** Places {@code type}. */
    void place(BlockType type);
    /** Breaks the block naturally, with {@code tool} driving the break. */
    boolean breakNaturally(GameItem tool, boolean triggerEffect);

    /** Whether the block is passable. */
    boolean isPassable();

    /** Whether the block is replaceable. */
    boolean isReplaceable();

    /** Whether the block is a liquid. */
    boolean isLiquid();

    /** The kind of fluid occupying the block. */
    Fluid fluid();

    /** The fluid level of the block. */
    int fluidLevel();

    /** Whether the block's top face is sturdy. */
    boolean isTopSturdy();

    /** The light level at the block. */
    int lightLevel();

    /** The sky light at the block. */
    int skyLight();

    /** Whether the block is lit. */
    boolean isLit();

    /** Whether the block can be opened. */
    boolean isOpenable();

    /** Whether the block is open. */
    boolean isOpen();
    /**
     * Pairs with isOpen(). Check isOpenable() first for blocks where opening has meaning.
     */
    void setOpen(boolean open);

    /** Which half of a two-block bed the block is. */
    BedPart bedPart();
    /** Places {@code type} as a bed section facing {@code facing} with the given {@code part}. */
    void setBed(BlockType type, Face facing, BedPart part);
    /** Sets the nether portal axis to X. */
    void setPortalX();

    /** The block's bounding box. */
    Box boundingBox();

    /**
     * The sound set tied to this block.
     */
    SoundGroup soundGroup();

}
