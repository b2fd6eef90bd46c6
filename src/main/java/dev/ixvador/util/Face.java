/*
 * The six block faces, each with a one-step offset on one axis. opposite() pairs them, and fromYaw
 * picks the horizontal face nearest a yaw.
 */
package dev.ixvador.util;

import java.util.List;

/** The six faces of a block, with their unit offsets. */
public enum Face {
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    EAST(1, 0, 0),
    WEST(-1, 0, 0),
    UP(0, 1, 0),
    DOWN(0, -1, 0);

    /**
     * Clockwise as seen from above, starting at north.
     */
    public static final List<Face> HORIZONTALS = List.of(NORTH, EAST, SOUTH, WEST);

    private final int modX;
    private final int modY;
    private final int modZ;

    Face(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int modX() {
        return modX;
    }

    public int modY() {
        return modY;
    }

    public int modZ() {
        return modZ;
    }

    public Face opposite() {
        return switch (this) {
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case EAST -> WEST;
            case WEST -> EAST;
            case UP -> DOWN;
            case DOWN -> UP;
        };
    }

    /** The horizontal face a yaw looks toward: 0 south, 90 west, 180 north, 270 east. */
    public static Face fromYaw(float yaw) {
        // Rounds to the nearest quarter turn, and floorMod keeps negatives in 0..3. Yaw -90 gives
        // -1, then 3, which is EAST. Yaw 405 gives 4.5, which rounds to 5, then 1, which is WEST.
        int quarter = Math.floorMod(Math.round(yaw / 90.0f), 4);
        return switch (quarter) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }
}
