package dev.ixvador.util;

import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameWorld;

/**
 * Freezes an entity in place and lets go of it again.
 *
 * <p>This snapshots everything we touch (gravity, velocity, fall distance, invulnerability)
 * and puts it all back in {@link #release}.
 */
public final class Freeze {
    /** Below this (squared blocks) the entity counts as not having moved. */
    private static final double DRIFT_SQ = 1.0e-4;

    private final GameEntity entity;
    private final GameWorld atWorld;
    private final Vec3 at;
    private final float atYaw;
    private final float atPitch;
    private final Vec3 velocity;
    private final boolean gravity;
    private final float fallDistance;
    private final boolean wasInvulnerable;
    private final boolean protect;

    private Freeze(final GameEntity entity, final boolean protect) {
        this.entity = entity;
        this.atWorld = entity.world();
        this.at = entity.position();
        this.atYaw = entity.yaw();
        this.atPitch = entity.pitch();
        this.velocity = entity.velocity();
        this.gravity = entity.hasGravity();
        this.fallDistance = entity.fallDistance();
        this.wasInvulnerable = entity.isInvulnerable();
        this.protect = protect;
    }

    public static Freeze capture(final GameEntity e, final boolean protect) {
        // The snapshot is taken before gravity, velocity and invulnerability are changed, so
        // release restores the values from before the freeze.
        final Freeze f = new Freeze(e, protect);
        e.setGravity(false);
        e.setVelocity(Vec3.ZERO);
        if (protect) {
            // With protect false, invulnerability is left alone here and in release.
            e.setInvulnerable(true);
        }
        return f;
    }

    public GameEntity entity() {
        return this.entity;
    }

    public void hold() {
        if (!this.entity.isValid()) {
            return;
        }
        // Gravity is switched off again on every hold.
        this.entity.setGravity(false);
        final Vec3 now = this.entity.position();
        // An entity riding a vehicle is never pulled back itself.
        final boolean drifted = !this.entity.isInsideVehicle()
                && this.entity.world().equals(this.atWorld)
                && now.distanceToSqr(this.at) > DRIFT_SQ;
        if (drifted && this.entity.passengers().isEmpty()) {
            this.entity.setVelocity(Vec3.ZERO);
            // Nothing riding it: teleport straight back.
            this.entity.teleport(this.atWorld, this.at, this.atYaw, this.atPitch);
        } else if (drifted) {
            // Carrying passengers: nudge back by velocity instead of teleporting.
            this.entity.setVelocity(this.at.subtract(now));
        } else {
            this.entity.setVelocity(Vec3.ZERO);
        }
    }

    public void release() {
        // An invalid entity gets nothing restored.
        if (!this.entity.isValid()) {
            return;
        }
        // Position is not restored; the entity stays where the last hold left it.
        this.entity.setGravity(gravity);
        this.entity.setFallDistance(fallDistance);
        this.entity.setVelocity(velocity);
        if (protect) {
            this.entity.setInvulnerable(wasInvulnerable);
        }
    }
}
