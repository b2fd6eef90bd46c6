package dev.ixvador.bot.combat;

import dev.ixvador.util.Box;
import dev.ixvador.util.Vec3;

/**
 * Melee reach checks against a hitbox. For players the hitbox must be in reach both where it is
 * now and where the player was last seen.
 */
public final class MeleeReach {

    public static final double PLAYER_REACH = 3.0;

    public static final int VIEW_DELAY_TICKS = 3;

    private MeleeReach() {}

    public static boolean reaches(Vec3 eyes, Box hitbox, double range) {
        return hitbox.distanceTo(eyes) <= range;
    }

    public static boolean reachesPlayer(Vec3 eyes, Box hitbox, Vec3 position, Vec3 seenAt, double range) {
        // With no sighting there is no reach.
        if (seenAt == null) return false;
        // The hitbox is moved by the offset from position to seenAt, so the player must be in
        // reach at both spots.
        return reaches(eyes, hitbox, range)
                && reaches(eyes, hitbox.move(seenAt.subtract(position)), range);
    }
}
