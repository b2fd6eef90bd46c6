package dev.ixvador.platform;

import dev.ixvador.util.Box;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * A live entity in a world. A living entity's health and effects are on {@link GameLiving} (which extends this); a
 * {@link GamePlayer} adds the player surface on top.
 */
public interface GameEntity {
    UUID uuid();
    int entityId();

    /** The entity's kind, so the shared tree branches on a trait ({@code is(EntityTrait.X)}) rather than a server entity type. */
    EntityKind kind();

    /** Whether this entity's kind has the given trait — shorthand for {@code kind().is(trait)}. */
    default boolean is(EntityTrait trait) {
        // Depends entirely on the kind's bitset. A kind only created by EntityKind.of and never
        // registered is false for every trait.
        return kind().is(trait);
    }

    GameWorld world();
    Vec3 position();

    /** The block position of {@link #position()}. */
    default Pos blockPos() {
        // Derived from position() at the moment of the call, so it follows the entity as it moves.
        return position().toPos();
    }

    /** Yaw in degrees. */
    float yaw();
    /** Pitch in degrees. */
    float pitch();

    /** The direction the entity is facing, derived from {@link #yaw()} and {@link #pitch()}. */
    default Vec3 direction() {
        // Recomputed from yaw and pitch on each call, so it reflects setRotation without separate
        // bookkeeping.
        return Vec3.fromRotation(yaw(), pitch());
    }
    Vec3 velocity();

    /** Sets the velocity. */
    void setVelocity(Vec3 velocity);

    boolean isValid();
    boolean isDead();

    /** The entity's height in blocks. */
    double height();

    /** The entity's width in blocks. */
    double width();

    /** The entity's current bounding box. */
    Box boundingBox();

    boolean isOnGround();
    boolean isInWater();
    boolean isInLava();
    boolean isUnderWater();
    boolean isInvisible();

    /**
     * Burning time, in ticks.
     */
    int fireTicks();
    void setFireTicks(int ticks);

    /** The distance fallen so far. */
    float fallDistance();
    /**
     * In blocks, the same unit fallDistance() returns.
     */
    void setFallDistance(float blocks);

    /** The entity's passengers. */
    List<GameEntity> passengers();

    /** The vehicle this entity rides, or {@code null}. */
    GameEntity vehicle();
    /** Whether this entity rides a vehicle — derived from {@link #vehicle()}. */
    default boolean isInsideVehicle() { return vehicle() != null; }
    /** Adds {@code passenger} to this vehicle. Returns whether it took. */
    boolean addPassenger(GameEntity passenger);
    /** Removes {@code passenger} as a passenger. */
    boolean removePassenger(GameEntity passenger);

    /** Teleports to an explicit world/coordinates/rotation. Returns whether it took. */
    boolean teleport(GameWorld world, Vec3 pos, float yaw, float pitch);

    /** Teleports to a {@link Place} (world + coordinates + rotation). Returns whether it took. */
    default boolean teleport(Place place) {
        // Only unpacks the Place into world, position, yaw and pitch. The three-argument
        // teleport's result is returned as it is.
        return teleport(place.world(), place.pos(), place.yaw(), place.pitch());
    }

    /** The entity's current {@link Place} (world + position + rotation). */
    Place place();
    /** Removes the entity. */
    void remove();
    /** Sets the rotation. */
    void setRotation(float yaw, float pitch);

    /** Ticks the entity has lived. */
    int ticksLived();

    /** Ticks until the entity can next use a portal. */
    int portalCooldown();
    /**
     * In ticks, the same unit portalCooldown() reports.
     */
    void setPortalCooldown(int ticks);

    /** Whether gravity affects the entity. */
    boolean hasGravity();
    /** Sets whether gravity affects the entity. */
    void setGravity(boolean apply);

    /** Whether the entity cannot be damaged. */
    boolean isInvulnerable();
    /**
     * Pairs with isInvulnerable().
     */
    void setInvulnerable(boolean invulnerable);

    /** Whether the entity carries the mark {@code key}. */
    boolean hasMark(String key);
    /** Stamps the entity with the mark {@code key}. */
    void setMark(String key, String value);
    /** Removes the mark {@code key}. */
    void removeMark(String key);

    /** Sets a custom display name. */
    void setCustomName(Component name);

    /** Shows or hides the custom display name. */
    void setCustomNameVisible(boolean visible);
    /** The entities within the given distances around this one. */
    List<GameEntity> nearbyEntities(double dx, double dy, double dz);
}
