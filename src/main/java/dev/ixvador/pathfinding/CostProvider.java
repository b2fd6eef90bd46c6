package dev.ixvador.pathfinding;

/**
 * Memory-only world model consumed by the A* search. Coordinates are absolute.
 *
 * <p>Values: {@code 0} = air/passable, {@code -1} = avoid, {@code -2} = water,
 * {@code -3} = unbreakable, positive values = breaking cost.
 */
@FunctionalInterface
public interface CostProvider {

    byte AIR = 0;
    byte AVOID = -1;
    byte WATER = -2;
    byte UNBREAKABLE = -3;

    byte cost(int x, int y, int z);

    /** A mineable block: any positive cost. */
    static boolean isMinable(byte c) {
        return c > 0;
    }

    /** A solid obstacle, breakable or not. */
    static boolean isSolid(byte c) {
        // UNBREAKABLE counts as solid even though it is not minable; AIR, AVOID and WATER are
        // never solid.
        return c > 0 || c == UNBREAKABLE;
    }

    /** True for cells that are avoided or unbreakable. */
    static boolean isBlocking(byte c) {
        // WATER is neither blocking nor solid.
        return c == AVOID || c == UNBREAKABLE;
    }
}
