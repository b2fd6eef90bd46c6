package dev.ixvador.util;

import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Reference-counted force-loaded chunk tickets.
 *
 * <p>Every ticket is counted per world and chunk; the ticket is added for the first holder and
 * removed only when the last holder lets go.
 */
public final class ChunkTickets {
    private final Map<UUID, Map<Long, Integer>> counts = new HashMap<>();

    /** The chunk key passed to {@code addChunkTicket}/{@code removeChunkTicket}. */
    public static long key(final int x, final int z) {
        // z is masked to 32 bits so a negative z does not fill the high half; x = 1, z = −1 gives
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    /** Adds one holder; the chunk ticket is placed only for the first. */
    public void acquire(final GameWorld w, final long key) {
        final Map<Long, Integer> m = this.counts.computeIfAbsent(w.id(), k -> new HashMap<>());
        // merge returns the new count, which is 1 only for the first holder.
        if (m.merge(key, 1, Integer::sum) == 1) {
            w.addChunkTicket((int) (key >> 32), (int) key);
        }
    }

    /** Releases one holder; the ticket drops only when the last one lets go. */
    public void release(final GameWorld w, final long key) {
        final Map<Long, Integer> m = this.counts.get(w.id());
        if (m == null) {
            return;
        }
        final Integer n = m.get(key);
        if (n == null) {
            // Releasing a chunk that was never acquired here does nothing.
            return;
        }
        if (n <= 1) {
            m.remove(key);
            w.removeChunkTicket((int) (key >> 32), (int) key);
        } else {
            m.put(key, n - 1);
        }
    }

    /** Drops every chunk ticket in every world and forgets all counts. */
    public void releaseAll() {
        for (final GameWorld w : Platform.server().worlds()) {
            w.removeAllChunkTickets();
        }
        // Once counts are cleared, later release calls are no-ops until acquire is called again.
        this.counts.clear();
    }
}
