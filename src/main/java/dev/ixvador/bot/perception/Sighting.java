package dev.ixvador.bot.perception;

import dev.ixvador.util.Vec3;

import java.util.Objects;
import java.util.UUID;

public record Sighting(UUID player, UUID world, Vec3 pos, Kind kind, long tick) {

    /** How we found out. Ordered strongest → weakest; {@link #replaces} decides on that order when
     *  two clues are close in time, and {@link TeamIntel} uses {@link #replaces} to pick the best
     *  clue among the shared groups. */
    public enum Kind { BODY, NAMETAG, PARTICLES, SOUND }

    /** Should this clue replace an older one? Clues in another world win when they are not older.
     *  Within {@value #STALE_EQUAL_TICKS} ticks of each other clues are treated as one moment and the
     *  stronger kind wins (same kind: the newer one). Outside that window the fresher clue wins. */
    private static final int STALE_EQUAL_TICKS = 5;

    public boolean replaces(Sighting old) {
        // A null old clue is always replaced, so callers can start a best-clue search from null.
        if (old == null) return true;
        long dt = tick - old.tick;
        if (!Objects.equals(world, old.world)) return dt >= 0;
        if (dt > STALE_EQUAL_TICKS) return true;
        if (dt < -STALE_EQUAL_TICKS) return false;
        // Lower ordinal is stronger. Inside the five-tick window a weaker kind never wins, even if
        // newer: SOUND at tick 103 does not replace BODY at tick 100.
        return kind.ordinal() < old.kind.ordinal()
                || (kind == old.kind && dt >= 0);
    }
}
