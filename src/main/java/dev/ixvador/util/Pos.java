package dev.ixvador.util;

/**
 * A block position. It is a hash key in many sets, and packs into one long with
 * {@link #pack}, which {@link #unpack} reverses exactly.
 */
public record Pos(int x, int y, int z) {
    // 26 bits for x and z, 12 for y: the layout of Minecraft's own block positions.
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;

    public static long pack(int x, int y, int z) {
        return ((x & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((z & XZ_MASK) << Y_BITS) | (y & Y_MASK);
    }

    public static Pos unpack(long packed) {
        int x = (int) (packed >> (XZ_BITS + Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new Pos(x, y, z);
    }

    /** Same as {@code pack(x, y, z)}. */
    public long asLong() {
        return pack(x, y, z);
    }

    public Pos offset(int dx, int dy, int dz) {
        return new Pos(x + dx, y + dy, z + dz);
    }

    public Pos above() {
        return offset(0, 1, 0);
    }

    public Pos above(int n) {
        return offset(0, n, 0);
    }

    public Pos below() {
        return offset(0, -1, 0);
    }

    public Pos below(int n) {
        return offset(0, -n, 0);
    }

    public Pos relative(Face face) {
        return offset(face.modX(), face.modY(), face.modZ());
    }

    public Pos relative(Face face, int n) {
        return offset(face.modX() * n, face.modY() * n, face.modZ() * n);
    }

    public int manhattan(Pos o) {
        return Math.abs(x - o.x) + Math.abs(y - o.y) + Math.abs(z - o.z);
    }

    /** Squared distance between the two block coordinates. */
    public double distSqr(Pos o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
