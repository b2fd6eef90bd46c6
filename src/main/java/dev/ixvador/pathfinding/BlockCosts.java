package dev.ixvador.pathfinding;

import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.BlockType;

import java.util.Set;

/**
 * Maps block type ids to A* mining-edge costs (4 + hardness × 2, clamped to
 * 1..127). Built lazily once per process; classification uses type traits
 * and name sets only.
 *
 * Costs: 0 = free, positive = breakable, -1 = impassable hazard (lava, fire,
 * berry bush, powder snow, cactus, ...), -2 = water, -3 = unbreakable
 * (negative hardness).
 */
public final class BlockCosts {

    private static final Set<String> HAZARDS = Set.of(
            "LAVA", "FIRE", "SOUL_FIRE", "SWEET_BERRY_BUSH", "POWDER_SNOW", "CACTUS",
            "MAGMA_BLOCK", "CAMPFIRE", "SOUL_CAMPFIRE", "WITHER_ROSE");

    private static final Set<String> WATERS = Set.of(
            "WATER", "BUBBLE_COLUMN", "KELP", "KELP_PLANT", "SEAGRASS", "TALL_SEAGRASS");

    private static byte[] costs;
    private static boolean[] waterloggable;

    private BlockCosts() {
    }

    /** Build the cost table. Safe to call more than once. */
    public static synchronized void init() {
        if (costs != null) return;
        int size = BlockType.idLimit();
        byte[] c = new byte[size];
        boolean[] wl = new boolean[size];
        for (BlockType t : BlockType.all()) {
            c[t.id()] = classify(t);
            wl[t.id()] = t.is(BlockTrait.WATERLOGGABLE);
        }
        waterloggable = wl;
        // init() returns early while costs is non-null, so the waterloggable table is assigned
        // before it.
        costs = c; // publish last
    }

    static byte classify(BlockType t) {
        // Order matters: air, then hazards, then water names, then openable or replaceable blocks,
        // and only then hardness.
        if (t.is(BlockTrait.AIR)) return CostProvider.AIR;
        String name = t.name();
        if (HAZARDS.contains(name)) return CostProvider.AVOID;
        if (WATERS.contains(name)) return CostProvider.WATER;
        // Iron doors/trapdoors can't be opened by hand; other doors, gates
        // and trapdoors count as free.
        boolean openable = (t.is(BlockTrait.DOOR) || t.is(BlockTrait.FENCE_GATE) || t.is(BlockTrait.TRAPDOOR))
                && !name.equals("IRON_DOOR") && !name.equals("IRON_TRAPDOOR");
        if (t.is(BlockTrait.REPLACEABLE) || openable) return CostProvider.AIR;
        // A non-solid block that is not otherwise classified is walkable, so it is free.
        if (!t.is(BlockTrait.SOLID)) return CostProvider.AIR;
        float hardness = t.hardness();
        if (hardness < 0) return CostProvider.UNBREAKABLE;
        // Hardness 1.5 gives 4 + 3 = 7, and 0.5 truncates to 5. The value caps at 127 from
        // hardness 61.5 upward.
        return (byte) Math.min(127, Math.max(1, (int) (4.0f + hardness * 2.0f)));
    }

    /** @return the edge cost for a {@link BlockType#id()} */
    public static byte cost(int typeId) {
        byte[] c = costs;
        // Calling this before init() throws NullPointerException. Ids outside the table count as
        // free.
        return typeId >= 0 && typeId < c.length ? c[typeId] : CostProvider.AIR;
    }

    /** @return whether the given {@link BlockType#id()} can hold water. */
    public static boolean waterloggable(int typeId) {
        boolean[] wl = waterloggable;
        return typeId >= 0 && typeId < wl.length && wl[typeId];
    }
}
