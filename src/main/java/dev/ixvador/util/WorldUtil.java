package dev.ixvador.util;

import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.Fluid;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.RayHit;

/**
 * Common world queries built on the {@link GameWorld} abstraction.
 */
public final class WorldUtil {
    private WorldUtil() {}

    /* ───── primitive reads ───── */

    public static GameBlock block(GameWorld w, Pos p) {
        return w.block(p.x(), p.y(), p.z());
    }

    /** Whether the 16-block chunk column containing {@code pos} is currently loaded. */
    public static boolean isLoaded(GameWorld w, Pos pos) {
        // Arithmetic shift is floor division by 16, so negative coordinates map correctly: x = -1
        // gives chunk -1, not 0.
        return w.isChunkLoaded(pos.x() >> 4, pos.z() >> 4);
    }

    public static boolean isAir(GameWorld w, Pos pos) {
        return w.type(pos.x(), pos.y(), pos.z()).is(BlockTrait.AIR);
    }

    public static Fluid fluid(GameWorld w, int x, int y, int z) {
        BlockType t = w.type(x, y, z);
        // Air and occluding blocks are reported as Fluid.EMPTY without asking the world for a
        // fluid.
        if (t.is(BlockTrait.AIR) || t.is(BlockTrait.OCCLUDING)) return Fluid.EMPTY;
        return w.fluid(x, y, z);
    }

    public static boolean isWater(GameWorld w, Pos pos) {
        return fluid(w, pos.x(), pos.y(), pos.z()).isWater();
    }

    public static boolean isLava(GameWorld w, Pos pos) {
        return fluid(w, pos.x(), pos.y(), pos.z()).isLava();
    }

    public static boolean hasFluid(GameWorld w, Pos pos) {
        return fluid(w, pos.x(), pos.y(), pos.z()) != Fluid.EMPTY;
    }

    /**
     * A block that is neither air nor fluid. Positions in unloaded chunks count as solid.
     */
    public static boolean isTrulySolid(GameWorld w, Pos pos) {
        // Unloaded positions count as solid here, the opposite of collides(), which treats them as
        // non-colliding.
        if (!isLoaded(w, pos)) return true;
        return !isAir(w, pos) && !hasFluid(w, pos);
    }

    /* ───── physical block queries ───── */

    /** Whether the block at {@code pos} is replaceable. */
    public static boolean canBeReplaced(GameWorld w, Pos pos) { return block(w, pos).isReplaceable(); }

    /** Whether the block has a solid collision shape. */
    public static boolean hasCollision(GameWorld w, Pos pos) { return !block(w, pos).isPassable(); }

    /** Whether the block blocks entity motion. */
    public static boolean blocksMotion(GameWorld w, Pos pos) { return w.type(pos.x(), pos.y(), pos.z()).is(BlockTrait.SOLID); }

    /** Whether the block's top face is a sturdy support surface. */
    public static boolean isSturdyTop(GameWorld w, Pos pos) { return block(w, pos).isTopSturdy(); }

    /** True if both the feet block and the block above are collision-free. */
    public static boolean hasBodySpace(GameWorld w, Pos feet) {
        return !hasCollision(w, feet) && !hasCollision(w, feet.above());
    }

    public static int skyLight(GameWorld w, Pos pos) { return block(w, pos).skyLight(); }

    /** Whether the block is climbable. */
    public static boolean isClimbable(GameWorld w, Pos pos) {
        return w.type(pos.x(), pos.y(), pos.z()).is(BlockTrait.CLIMBABLE);
    }

    /** Whether the block can ignite an adjacent block — fire or a lit campfire. */
    public static boolean isIgniting(GameWorld w, Pos pos) {
        String name = w.type(pos.x(), pos.y(), pos.z()).name();
        if (name.equals("FIRE") || name.equals("SOUL_FIRE")) return true;
        // Campfires ignite only while lit. Fire always ignites.
        if (name.equals("CAMPFIRE") || name.equals("SOUL_CAMPFIRE")) return block(w, pos).isLit();
        return false;
    }

    /* ───── rays & heightmaps ───── */

    /**
     * Cast a line-of-sight ray between two points. Returns {@code true} if nothing
     * occluding was hit.
     */
    public static boolean clearLine(GameWorld w, Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Guards the normalisation below against division by zero. Coincident points count as a
        // clear line.
        if (len < 1.0e-4) return true;
        // The direction is scaled to unit length so that len is the maximum trace distance.
        return w.rayTraceBlocks(from, d.scale(1.0 / len), len, false, true) == null;
    }

    /** Ray-trace blocks between two points; returns the hit, or {@code null} if none or the points coincide. */
    public static RayHit rayBlocks(GameWorld w, Vec3 from, Vec3 to, boolean outline) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Coincident points give no hit instead of dividing by zero.
        if (len < 1.0e-4) return null;
        return w.rayTraceBlocks(from, d.scale(1.0 / len), len, false, !outline);
    }

    /** Highest block at {@code (x, z)}. */
    public static int highestY(GameWorld w, int x, int z) {
        return w.highestY(x, z, false);
    }

    public static int highestYNoLeaves(GameWorld w, int x, int z) { return w.highestY(x, z, true); }

    /** One above the highest block at {@code (x, z)}. */
    public static int surfaceY(GameWorld w, int x, int z) { return highestY(w, x, z) + 1; }

    /** Like {@link #surfaceY} but ignoring leaves. */
    public static int surfaceYNoLeaves(GameWorld w, int x, int z) { return highestYNoLeaves(w, x, z) + 1; }

    /* ───── collision & safety ───── */

    /** Whether the block at {@code pos} is in a loaded chunk and has collision. */
    public static boolean collides(GameWorld w, Pos pos) {
        // Unloaded positions never collide here, the reverse of isTrulySolid().
        if (!isLoaded(w, pos)) return false;
        return hasCollision(w, pos);
    }

    /**
     * Safety filter for stand tiles: the block under {@code feet} must be non-air,
     * non-fluid, and solid or sturdy-topped, and the feet and head blocks must be
     * free of collision and fluid.
     */
    public static boolean isSafeStand(GameWorld w, Pos feet) {
        // feet.y above minHeight keeps the support block inside the world. Below maxHeight - 2
        // keeps the head block in range: with maxHeight 320, feet reach at most 317 and the head
        // 318.
        if (feet.y() <= w.minHeight() || feet.y() >= w.maxHeight() - 2) return false;
        Pos below = feet.below();
        BlockType belowType = w.type(below.x(), below.y(), below.z());
        // Air and fluid are rejected first, so a sturdy-topped check never runs on them.
        if (belowType.is(BlockTrait.AIR) || hasFluid(w, below)) return false;
        boolean solidSupport = belowType.is(BlockTrait.SOLID) || isSturdyTop(w, below);
        if (!solidSupport) return false;
        return !hasCollision(w, feet) && !hasFluid(w, feet)
                && !hasCollision(w, feet.above()) && !hasFluid(w, feet.above());
    }

    /** How many of the four horizontal neighbours have clear space at feet level and head level. */
    public static int countOpenSides(GameWorld w, Pos feet) {
        int open = 0;
        for (Face f : Face.HORIZONTALS) {
            Pos side = feet.relative(f);
            boolean clear = !hasCollision(w, side) && !hasFluid(w, side)
                    && !hasCollision(w, side.above()) && !hasFluid(w, side.above());
            // The result is always between 0 and 4.
            if (clear) open++;
        }
        return open;
    }
}
