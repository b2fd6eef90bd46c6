package dev.ixvador.util;

/**
 * An immutable point or direction in world space, in Minecraft's axes: +x east, +y up,
 * +z south. Yaw 0 faces south (+z) and grows clockwise seen from above; pitch is negative
 * when looking up.
 */
public record Vec3(double x, double y, double z) {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

    /** The block corner (x, y, z) as doubles. */
    public static Vec3 of(Pos p) {
        return new Vec3(p.x(), p.y(), p.z());
    }

    /** The middle of the block. */
    public static Vec3 center(Pos p) {
        return new Vec3(p.x() + 0.5, p.y() + 0.5, p.z() + 0.5);
    }

    /** The middle of the block's floor, where an entity standing in it has its feet. */
    public static Vec3 bottomCenter(Pos p) {
        return new Vec3(p.x() + 0.5, p.y(), p.z() + 0.5);
    }

    /** The unit look vector of a yaw and pitch, in degrees. */
    public static Vec3 fromRotation(float yaw, float pitch) {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        double cos = Math.cos(p);
        return new Vec3(-Math.sin(y) * cos, -Math.sin(p), Math.cos(y) * cos);
    }

    public Vec3 add(Vec3 o) {
        return new Vec3(x + o.x, y + o.y, z + o.z);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 subtract(Vec3 o) {
        return new Vec3(x - o.x, y - o.y, z - o.z);
    }

    public Vec3 scale(double f) {
        return new Vec3(x * f, y * f, z * f);
    }

    public Vec3 withY(double newY) {
        return new Vec3(x, newY, z);
    }

    /** The same vector with y dropped to 0. */
    public Vec3 horizontal() {
        return new Vec3(x, 0.0, z);
    }

    public double dot(Vec3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSqr());
    }

    public double horizontalLengthSqr() {
        return x * x + z * z;
    }

    public double horizontalLength() {
        return Math.sqrt(horizontalLengthSqr());
    }

    public double distanceToSqr(Vec3 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceTo(Vec3 o) {
        return Math.sqrt(distanceToSqr(o));
    }

    public double horizontalDistance(Vec3 o) {
        double dx = x - o.x, dz = z - o.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The unit vector, or ZERO for a vector too short to have a direction. */
    public Vec3 normalize() {
        double len = length();
        return len < 1.0e-4 ? ZERO : new Vec3(x / len, y / len, z / len);
    }

    /** Divides by the length with no guard: the caller knows the vector is not zero. */
    public Vec3 normalizeUnchecked() {
        double len = length();
        return new Vec3(x / len, y / len, z / len);
    }

    /** Turns the vector about the y axis by {@code radians}, the way yaw grows. */
    public Vec3 rotateY(double radians) {
        double cos = Math.cos(radians), sin = Math.sin(radians);
        return new Vec3(x * cos - z * sin, y, z * cos + x * sin);
    }

    /** The yaw, in degrees, an entity has when facing along this vector. */
    public float yaw() {
        return (float) Math.toDegrees(Math.atan2(-x, z));
    }

    /** The pitch, in degrees, an entity has when facing along this vector. */
    public float pitch() {
        return (float) -Math.toDegrees(Math.atan2(y, horizontalLength()));
    }

    public boolean isFinite() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    /** The block that holds this point. */
    public Pos toPos() {
        return new Pos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
