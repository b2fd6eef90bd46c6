/*
 * Picks, for a given bearing, the nearest tower top the bot can actually see. spot walks the
 * towers and keeps the closest one within sight range that lies along the bearing, still has a
 * non-air block, is in the field of view and has a clear line from the eye. It returns null when
 * none qualifies. The distance test runs first, so towers no nearer than the current best are
 * dropped before any chunk lookup or raycast. All of these checks aim at standingOn, the point
 * just above the tower's top block.
 */
package dev.ixvador.bot.perception;

import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.Collection;

/** Picks the nearest visible tower that lies in the direction of the current bearing. */
public final class TowerSpotter {

    private TowerSpotter() {}

    public static Pos spot(GameWorld w, Vec3 eye, float yaw, float pitch,
                           Vec3 bearing, Collection<Pos> towers) {
        // A null or zero bearing has no direction to compare against, so no tower can match.
        if (bearing == null || bearing.equals(Vec3.ZERO)) return null;
        Pos best = null;
        double bestDist = Double.MAX_VALUE;
        for (Pos top : towers) {
            Vec3 standing = standingOn(top);
            Vec3 flat = standing.subtract(eye).horizontal();
            double d = flat.length();
            // Using >= means that, of two towers at the same distance, the one met first stays the
            // best.
            if (d > PerceptionTuning.TOWER_SIGHT || d >= bestDist) continue;
            if (!inCompassDirection(eye, top, bearing)) continue;
            if (!stillThere(w, top)) continue;
            if (!Vision.inView(eye, yaw, pitch, standing)) continue;
            if (!WorldUtil.clearLine(w, eye, standing)) continue;
            best = top;
            bestDist = d;
        }
        return best;
    }

    /**
     * Does this tower lie in the direction of the bearing (within 20 degrees horizontally)?
     * A tower closer than 2 blocks always counts.
     */
    public static boolean inCompassDirection(Vec3 from, Pos top, Vec3 bearing) {
        Vec3 flat = standingOn(top).subtract(from).horizontal();
        // A lengthSqr below 4 is a horizontal distance under 2 blocks. At that range the angle is
        // unreliable, so the bearing is not checked.
        return flat.lengthSqr() < 4
                || bearing != null && !bearing.equals(Vec3.ZERO) && Compass.angle(flat, bearing) <= PerceptionTuning.TOWER_BEARING_DEGREES;
    }

    public static boolean stillThere(GameWorld w, Pos top) {
        // Shifting right by 4 turns block coordinates into chunk coordinates, for example x = -17
        // becomes chunk -2. An unloaded chunk counts as gone rather than being read.
        return w.isChunkLoaded(top.x() >> 4, top.z() >> 4)
                && !w.type(top.x(), top.y(), top.z()).is(BlockTrait.AIR);
    }

    public static Vec3 standingOn(Pos top) {
        return Vec3.bottomCenter(top.above()).add(0, 0.2, 0);
    }
}
