package dev.ixvador.util;

import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Platform;

import java.util.UUID;

/**
 * Tracks how fast an entity is moving horizontally.
 *
 * <p>The smoothing keeps a single glitched sample from flinging the estimate around.
 */
public final class MotionTracker {
    private UUID entity;
    private GameWorld world;
    private Vec3 last;
    /** Server tick of the last sample. */
    private long lastTick;
    private Vec3 velocity = Vec3.ZERO;

    /** Records the entity's position and folds it into the smoothed velocity. */
    public void observe(final GameEntity e) {
        final long now = Platform.server().currentTick();
        final Vec3 p = e.position();
        // Restarts on the first sample, on another entity or world (worlds compared by identity),
        // or after a gap of more than 10 ticks; velocity restarts at zero.
        if (this.last == null || !e.uuid().equals(this.entity) || e.world() != this.world || (now - this.lastTick) > 10) {
            this.entity = e.uuid();
            this.world = e.world();
            this.last = p;
            this.lastTick = now;
            this.velocity = Vec3.ZERO;
            return;
        }
        final long dt = now - this.lastTick;
        if (dt <= 0) {
            return; // same tick sampled twice; nothing has moved
        }
        // Blocks/tick, averaged over the whole gap this sample covers.
        final Vec3 delta = p.subtract(this.last).horizontal().scale(1.0 / dt);
        // Compared squared: more than 1 block per tick.
        if (delta.horizontalLengthSqr() > 1.0) {
            this.velocity = Vec3.ZERO; // more than a block per tick counts as a jump, not motion
        } else {
            // A steady 0.3 from rest gives 0.12, 0.192, 0.235, … approaching 0.3.
            this.velocity = this.velocity.scale(0.6).add(delta.scale(0.4));
        }
        this.last = p;
        this.lastTick = now;
    }

    public Vec3 velocity() {
        return this.velocity;
    }

    public void reset() {
        this.entity = null;
        this.world = null;
        this.last = null;
        this.velocity = Vec3.ZERO;
    }
}
