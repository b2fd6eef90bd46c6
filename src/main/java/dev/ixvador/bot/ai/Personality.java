package dev.ixvador.bot.ai;

import dev.ixvador.util.Vec3;

import java.util.Random;
import java.util.UUID;

/**
 * Per-bot movement personality — a small oscillator and biases that bend
 * the otherwise-direct path into something that reads as a real player's
 * wandering. The bot still walks toward the waypoint, but it weaves and
 * occasionally overshoots by a step.
 *
 * Seeded from the bot's identity so the same bot moves the same way every
 * match, and two bots don't produce identical motion.
 */
public final class Personality {

    private final float lateralBias;

    private final float forwardBias;

    private final float noiseFrequency;

    private final float noiseAmplitude;

    private final float overshootChance;

    private final Random rng;

    private float noisePhase;

    public Personality(UUID id) {
        // Movement biases come from the id's low bits. Overshoot rolls come from its high bits, in
        // a separate stream.
        Random r = new Random(id.getLeastSignificantBits());
        // Left/right tilt: −0.4…+0.4 of a block sideways.
        this.lateralBias = (r.nextFloat() - 0.5f) * 0.8f;
        // Forward lead: 0…0.3 of a block along the move direction.
        this.forwardBias = r.nextFloat() * 0.3f;
        // Two draws are skipped.
        r.nextFloat();
        r.nextFloat();
        // Frequency is 0.03–0.07 radians per tick, amplitude 0.05–0.25 blocks, and overshoot
        // chance 0–12%.
        this.noiseFrequency = 0.03f + r.nextFloat() * 0.04f;
        this.noiseAmplitude = 0.05f + r.nextFloat() * 0.2f;
        this.overshootChance = r.nextFloat() * 0.12f;
        this.noisePhase = r.nextFloat() * (float) (Math.PI * 2);
        this.rng = new Random(id.getMostSignificantBits());
    }

    /** Advance the internal clock — call once per game tick. */
    public void tick() {
        noisePhase += noiseFrequency;
    }

    /** Returns the waypoint shifted along a perpendicular, plus the bias vector. */
    public Vec3 humanize(Vec3 waypoint, Vec3 moveDir, double mult) {
        // Zero or negative mult, or a near-zero move direction, returns the waypoint untouched.
        if (mult <= 0 || moveDir.lengthSqr() < 1e-6) return waypoint;

        // A horizontal perpendicular to the move direction, so the weave never changes height.
        Vec3 lateral = new Vec3(-moveDir.z(), 0, moveDir.x()).normalize();
        float wobble = (float) Math.sin(noisePhase) * noiseAmplitude;
        Vec3 out = waypoint.add(lateral.scale((lateralBias + wobble) * mult))
                           .add(moveDir.scale(forwardBias * mult));

        if (rng.nextFloat() < overshootChance * mult) {
            // The overshoot is 0.3–0.7 times mult, scaled by moveDir's own length.
            out = out.add(moveDir.scale((0.3 + rng.nextFloat() * 0.4) * mult));
        }
        return out;
    }
}
