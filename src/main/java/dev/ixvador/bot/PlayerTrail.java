package dev.ixvador.bot;

import dev.ixvador.platform.GamePlayer;
import dev.ixvador.util.Vec3;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The last few ticks of where every player stood, kept in a ring buffer of
 * {@link #LENGTH} samples per player. The history is cut whenever a tick is
 * skipped or the player changes world.
 */
public final class PlayerTrail {
    /** Ticks of history kept. */
    static final int LENGTH = 8;

    private final Map<UUID, Trail> trails = new HashMap<>();

    /** Record every online player once per tick. */
    public void tick(Collection<? extends GamePlayer> players, long now) {
        Set<UUID> online = new HashSet<>();
        for (GamePlayer p : players) {
            online.add(p.uuid());
            record(p.uuid(), p.world(), p.position(), now);
        }
        // Drop the trails of players who are no longer online.
        trails.keySet().retainAll(online);
    }

    void record(UUID player, Object world, Vec3 position, long now) {
        Trail t = trails.computeIfAbsent(player, k -> new Trail());
        // A second call in the same tick and world overwrites the newest sample instead of adding
        // one. The same tick in another world falls through, and because lastTick is not now - 1,
        // the history restarts.
        if (t.count > 0 && t.lastTick == now && Objects.equals(t.world, world)) {
            t.positions[t.head] = position;
            return;
        }
        if (t.count > 0 && (t.lastTick != now - 1 || !Objects.equals(t.world, world))) {
            // A skipped tick or a world change: the older samples no longer apply.
            t.count = 0;
        }
        // Advance first, then write, so head always holds the newest sample. Once LENGTH samples
        // exist, the oldest is overwritten.
        t.head = (t.head + 1) % LENGTH;
        t.positions[t.head] = position;
        t.count = Math.min(LENGTH, t.count + 1);
        t.world = world;
        t.lastTick = now;
    }

    /**
     * Where the player stood {@code ticksAgo} ticks before {@code now}, or
     * {@code null} when that sample is missing -- off the end of the kept
     * history, from before a gap, or not recorded this tick.
     */
    public Vec3 at(UUID player, int ticksAgo, long now) {
        Trail t = trails.get(player);
        // Requiring lastTick == now makes a player who was not recorded this tick return null
        // rather than stale positions.
        if (t == null || t.lastTick != now || ticksAgo < 0 || ticksAgo >= t.count) return null;
        // floorMod wraps backwards past zero, e.g. head 1 and ticksAgo 3 give index 6.
        return t.positions[Math.floorMod(t.head - ticksAgo, LENGTH)];
    }

    private static final class Trail {
        final Vec3[] positions = new Vec3[LENGTH];
        Object world;
        long lastTick;
        int head;
        int count;
    }
}
