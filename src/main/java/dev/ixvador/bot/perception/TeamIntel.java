package dev.ixvador.bot.perception;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

public final class TeamIntel {

    private final Map<String, Map<UUID, Sighting>> clues = new HashMap<>();
    /**
     * Clues up to this tick are considered already handled and are skipped by {@link #best}.
     * Entries expire in {@link #purge}.
     */
    private final Map<String, Map<UUID, Long>> dismissed = new HashMap<>();
    /**
     * Departures found per group: the departure tick of each player whose crossing the group knows.
     */
    private final Map<String, Map<UUID, Long>> foundPortals = new HashMap<>();
    /** The last departure tick per player whose crossing has been announced. */
    private final Map<UUID, Long> announced = new HashMap<>();

    /**
     * Null and "" land in the same group, and ids differing only in case share one group.
     */
    private static String key(String contextId) {
        return contextId == null ? "" : contextId.toLowerCase(Locale.ROOT);
    }

    public void report(String contextId, Sighting s) {
        Sighting old = clues.computeIfAbsent(key(contextId), __ -> new HashMap<>())
                .get(s.player());
        if (s.replaces(old)) clues.get(key(contextId)).put(s.player(), s);
    }

    public Sighting best(String contextId, BiPredicate<String, String> allied, UUID player, long now, long maxAge) {
        return find(contextId, allied, player, now, maxAge, true);
    }

    /**
     * The last known point: the best clue, including clues that were already dismissed.
     */
    public Sighting last(String contextId, BiPredicate<String, String> allied, UUID player, long now, long maxAge) {
        return find(contextId, allied, player, now, maxAge, false);
    }

    private Sighting find(String contextId, BiPredicate<String, String> allied, UUID player,
                          long now, long maxAge, boolean live) {
        Sighting best = null;
        for (var e : clues.entrySet()) {
            if (!shares(contextId, e.getKey(), allied)) continue;
            Sighting s = e.getValue().get(player);
            // The age limit applies here as well, so a clue older than maxAge is ignored even
            // before purge removes it.
            if (s == null || now - s.tick() > maxAge) continue;
            if (live && isDismissed(e.getKey(), s)) continue;
            // Comparing across groups uses the same rule, so a not-older clue from another world
            // beats a stronger one here.
            if (s.replaces(best)) best = s;
        }
        return best;
    }

    private boolean isDismissed(String contextKey, Sighting s) {
        Map<UUID, Long> m = dismissed.get(contextKey);
        Long upTo = m == null ? null : m.get(s.player());
        // Inclusive: a clue on exactly the dismissed tick is skipped, and any newer clue shows
        // again.
        return upTo != null && s.tick() <= upTo;
    }

    /** Marks the player's clues up to the given tick as handled in every group shared with this one. */
    public void dismiss(String contextId, BiPredicate<String, String> allied, UUID player, long upToTick) {
        // Only groups that already have a clue entry get the dismissal; a group that reports its
        // first clue later starts undismissed.
        for (String c : clues.keySet()) {
            if (!shares(contextId, c, allied)) continue;
            // Max keeps the dismissal from moving backward if an older tick is dismissed later.
            dismissed.computeIfAbsent(c, __ -> new HashMap<>()).merge(player, upToTick, Math::max);
        }
    }

    public void announce(UUID player, long departureTick) {
        announced.put(player, departureTick);
    }

    public void discover(String contextId, UUID player, long departureTick) {
        foundPortals.computeIfAbsent(key(contextId), __ -> new HashMap<>()).put(player, departureTick);
    }

    /**
     * Does the team know <i>this</i> crossing? Matched by departure tick, not by coordinates: an
     * announced departure counts within 40 ticks, a discovered one only on the exact tick.
     */
    public boolean knowsDeparture(String contextId, BiPredicate<String, String> allied,
                                  UUID player, long departureTick) {
        Long a = announced.get(player);
        // An announcement 40 ticks before or after still counts: announced at 1000 matches
        // departures 960 to 1040.
        if (a != null && Math.abs(a - departureTick) <= 40) return true;
        for (var e : foundPortals.entrySet()) {
            if (!shares(contextId, e.getKey(), allied)) continue;
            Long t = e.getValue().get(player);
            // Unboxes to long, so this compares values, not Long references.
            if (t != null && t == departureTick) return true;
        }
        return false;
    }

    public void purge(long now, long maxAge) {
        // Emptied inner maps stay. Found portals and announcements are never aged out; only clear
        // removes them.
        for (var m : clues.values()) m.values().removeIf(s -> now - s.tick() > maxAge);
        for (var m : dismissed.values()) m.values().removeIf(t -> now - t > maxAge);
    }

    public void clear() {
        clues.clear();
        dismissed.clear();
        foundPortals.clear();
        announced.clear();
    }

    /** Contexts are shared if equal or if the allied predicate links them. */
    private static boolean shares(String a, String b, BiPredicate<String, String> allied) {
        // Only the first argument is normalized; the second is always an existing map key, which
        // is already lowercased.
        String ka = key(a);
        return ka.equals(b) || allied.test(ka, b);
    }
}
