/*
 * A position in a world with a facing, kept immutable: each change returns a new Place that
 * carries over every field it does not touch.
 */
package dev.ixvador.platform;

import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;

/** A position in a world with a facing. The world may be null where none is known. */
public record Place(GameWorld world, Vec3 pos, float yaw, float pitch) {
    /**
     * With no facing given, yaw and pitch start at 0, which faces south and level.
     */
    public Place(GameWorld world, Vec3 pos) {
        this(world, pos, 0.0f, 0.0f);
    }

    public Place(GameWorld world, double x, double y, double z) {
        this(world, new Vec3(x, y, z), 0.0f, 0.0f);
    }

    public Place(GameWorld world, double x, double y, double z, float yaw, float pitch) {
        this(world, new Vec3(x, y, z), yaw, pitch);
    }

    public double x() {
        return pos.x();
    }

    public double y() {
        return pos.y();
    }

    public double z() {
        return pos.z();
    }

    /**
     * Floors rather than truncates, so x = -0.5 is block -1, not 0. This matches blockPos, which
     * floors through Vec3.toPos.
     */
    public int blockX() {
        return (int) Math.floor(pos.x());
    }

    public int blockY() {
        return (int) Math.floor(pos.y());
    }

    public int blockZ() {
        return (int) Math.floor(pos.z());
    }

    public Pos blockPos() {
        return pos.toPos();
    }

    public Place add(double dx, double dy, double dz) {
        return new Place(world, pos.add(dx, dy, dz), yaw, pitch);
    }

    public Place withY(double y) {
        return new Place(world, pos.withY(y), yaw, pitch);
    }

    public Place withYaw(float newYaw) {
        return new Place(world, pos, newYaw, pitch);
    }

    /**
     * Measures straight-line distance between the positions only; worlds and facings are not
     * compared.
     */
    public double distance(Place o) {
        return pos.distanceTo(o.pos);
    }
}
