package dev.ixvador.util;

/** An axis-aligned box in world space. */
public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public static final Box EMPTY = new Box(0, 0, 0, 0, 0, 0);

    /** Grows every side by {@code d}; a negative {@code d} shrinks it. */
    public Box expand(double d) {
        return expand(d, d, d);
    }

    public Box expand(double dx, double dy, double dz) {
        return new Box(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public Box move(Vec3 by) {
        return new Box(minX + by.x(), minY + by.y(), minZ + by.z(), maxX + by.x(), maxY + by.y(), maxZ + by.z());
    }

    public boolean overlaps(Box o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Distance from the point to the nearest point of the box; 0 inside it. */
    public double distanceTo(Vec3 p) {
        double dx = Math.max(0.0, Math.max(minX - p.x(), p.x() - maxX));
        double dy = Math.max(0.0, Math.max(minY - p.y(), p.y() - maxY));
        double dz = Math.max(0.0, Math.max(minZ - p.z(), p.z() - maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
