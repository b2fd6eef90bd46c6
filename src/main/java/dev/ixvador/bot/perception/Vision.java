package dev.ixvador.bot.perception;

import dev.ixvador.platform.GameWorld;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

/**
 * Honest vision: raycasts through blocks, FOV cone, invisibility nuances.
 * A bot cannot see through walls and cannot see players behind itself.
 */
public final class Vision {

    private Vision() {}

    public static Sighting.Kind look(GameWorld w, Vec3 eye, float yaw, float pitch, PlayerView p) {
        Vec3 chest = p.chest();
        double distSq = eye.distanceToSqr(chest);
        if (distSq > PerceptionTuning.BODY_RANGE * PerceptionTuning.BODY_RANGE) return null;
        boolean chestInView = inView(eye, yaw, pitch, chest);
        // BODY needs the chest in view and clear lines to feet, chest and eyes.
        if (p.bodyShows() && chestInView && seesBody(w, eye, p)) return Sighting.Kind.BODY;
        // Nametags show through walls, but not for invisible or sneaking players.
        Vec3 tag = p.nameTag();
        // Range and view for the nametag are measured to the tag, not the chest.
        if (!p.invisible() && !p.sneaking() && eye.distanceToSqr(tag) <= PerceptionTuning.NAMETAG_RANGE * PerceptionTuning.NAMETAG_RANGE
                && inView(eye, yaw, pitch, tag)) return Sighting.Kind.NAMETAG;
        // Invisible players without armor still give themselves away by their effect particles.
        if (p.invisible() && !p.armor() && p.particles() && distSq <= PerceptionTuning.PARTICLE_RANGE * PerceptionTuning.PARTICLE_RANGE && chestInView
                && WorldUtil.clearLine(w, eye, chest)) return Sighting.Kind.PARTICLES;
        return null;
    }

    public static boolean seesBody(GameWorld w, Vec3 eye, PlayerView p) {
        return seesBody(w, eye, p.feet(), p.chest(), p.eyes());
    }

    public static boolean seesBody(GameWorld w, Vec3 eye, Vec3 feet, Vec3 chest, Vec3 eyes) {
        return WorldUtil.clearLine(w, eye, chest) && WorldUtil.clearLine(w, eye, eyes)
                && WorldUtil.clearLine(w, eye, feet);
    }

    /** Within 50 degrees sideways and 35 degrees up or down of the look direction; anything within 2 blocks counts. */
    public static boolean inView(Vec3 eye, float yaw, float pitch, Vec3 point) {
        Vec3 d = point.subtract(eye);
        if (d.lengthSqr() <= PerceptionTuning.VIEW_ANY_SIDE * PerceptionTuning.VIEW_ANY_SIDE) return true;
        // Wrapping makes a yaw of 350 against 10 a 20-degree difference, not 340.
        float side = Math.abs(wrapDegrees(d.yaw() - yaw));
        // Pitch is not wrapped; both values are used as given.
        float up = Math.abs(d.pitch() - pitch);
        return side <= PerceptionTuning.VIEW_HALF_WIDTH && up <= PerceptionTuning.VIEW_HALF_HEIGHT;
    }

    /** Where the bot thinks the player is, given the kind of clue and per-axis noise values. */
    public static Vec3 estimate(Vec3 eye, Vec3 at, Sighting.Kind kind, double[] noise) {
        return switch (kind) {
            case BODY -> at;
            case NAMETAG -> {
                // Depth error grows with distance; a fixed sideways error.
                Vec3 los = at.subtract(eye);
                Vec3 dir = los.normalize();
                Vec3 side = new Vec3(-dir.z(), 0, dir.x()).normalize();
                // NAMETAG reads noise[0] and noise[1]; at 20 blocks noise[0] = 1 puts the estimate
                // 3 blocks deeper.
                yield at.add(dir.scale(noise[0] * PerceptionTuning.NAMETAG_DEPTH_ERROR * los.length()))
                        .add(side.scale(noise[1] * PerceptionTuning.NAMETAG_SIDE_ERROR));
            }
            // Vertical error uses noise[2] at half scale, so PARTICLES and SOUND need three noise
            // values.
            case PARTICLES -> at.add(noise[0] * PerceptionTuning.PARTICLE_ERROR, noise[2] * PerceptionTuning.PARTICLE_ERROR * 0.5,
                    noise[1] * PerceptionTuning.PARTICLE_ERROR);
            case SOUND -> at.add(noise[0] * PerceptionTuning.SOUND_ERROR, noise[2] * PerceptionTuning.SOUND_ERROR * 0.5,
                    noise[1] * PerceptionTuning.SOUND_ERROR);
        };
    }

    static float wrapDegrees(float v) {
        // Java's % keeps the sign: 370 gives 10, 200 gives -160, -190 gives 170.
        float f = v % 360.0f;
        if (f >= 180.0f) f -= 360.0f;
        if (f < -180.0f) f += 360.0f;
        return f;
    }
}
