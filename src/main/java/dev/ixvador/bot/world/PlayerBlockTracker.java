package dev.ixvador.bot.world;

import dev.ixvador.platform.GameWorld;
import dev.ixvador.util.Pos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Tracks placed blocks per world, with expiry.
 *
 * <p>Storage is keyed per world directly by the packed 64-bit position, tower
 * scans walk a per-column sorted structure, and a per-world cap with emergency
 * eviction bounds growth.
 */
public final class PlayerBlockTracker {

    /**
     * Entries expire 30 minutes after their latest markPlaced(); marking again refreshes the time.
     */
    private static final long TTL_MS = 30 * 60_000L;
    private static final int MAX_PER_WORLD = 50_000;

    private static final class WorldBlocks {
        // packed Pos long -> expiry epoch-millis
        final Map<Long, Long> expiry = new HashMap<>();
        // column key (x,z packed) -> sorted Y values present, for tower detection
        final Map<Long, TreeSet<Integer>> columns = new HashMap<>();
        // cached tower positions (top coordinate) per column
        final Map<Long, Pos> towers = new HashMap<>();
    }

    private final Map<UUID, WorldBlocks> placed = new HashMap<>();

    private static long column(int x, int z) {
        // x fills the high 32 bits and z the masked low 32 bits, so every (x, z) pair gets its own
        // key. For example, x=1, z=-1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    public void markPlaced(GameWorld world, Pos pos) {
        if (world == null) return;
        WorldBlocks wb = placed.computeIfAbsent(world.id(), k -> new WorldBlocks());
        // Emergency cap: after purging, evict a tenth of the entries if the world is still full.
        if (wb.expiry.size() >= MAX_PER_WORLD) {
            purge();
            if (wb.expiry.size() >= MAX_PER_WORLD) {
                Iterator<Long> it = wb.expiry.keySet().iterator();
                List<Long> dropped = new ArrayList<>();
                // Evicts up to 5,000 entries in HashMap iteration order, which does not follow
                // age.
                for (int i = 0; i < MAX_PER_WORLD / 10 && it.hasNext(); i++) {
                    long l = it.next(); dropped.add(l); it.remove();
                }
                for (long l : dropped) removeFromColumn(wb, Pos.unpack(l));
            }
        }
        // A repeated position only refreshes expiry; the column set ignores the duplicate Y.
        wb.expiry.put(pos.asLong(), System.currentTimeMillis() + TTL_MS);
        long col = column(pos.x(), pos.z());
        wb.columns.computeIfAbsent(col, k -> new TreeSet<>()).add(pos.y());
        updateTower(wb, col, pos.x(), pos.z());
    }

    public void unmark(GameWorld world, Pos pos) {
        WorldBlocks wb = world == null ? null : placed.get(world.id());
        if (wb == null) return;
        // Column data changes only when the position was tracked.
        if (wb.expiry.remove(pos.asLong()) != null) removeFromColumn(wb, pos);
    }

    public boolean isPlayerPlaced(GameWorld world, Pos pos) {
        WorldBlocks wb = world == null ? null : placed.get(world.id());
        if (wb == null) return false;
        Long until = wb.expiry.get(pos.asLong());
        // Expired entries that have not been purged still count as absent here.
        return until != null && until > System.currentTimeMillis();
    }

    /** Top positions of columns whose highest tracked blocks form a contiguous run of at least 10. */
    public Collection<Pos> towers(GameWorld world) {
        // Returns the live values view, so later marks and purges show through it. Towers keep
        // expired entries until purge() runs.
        WorldBlocks wb = placed.get(world.id());
        return wb == null ? List.of() : wb.towers.values();
    }

    /** Drop expired entries across all worlds. */
    public void purge() {
        long now = System.currentTimeMillis();
        for (WorldBlocks wb : placed.values()) {
            Iterator<Map.Entry<Long, Long>> it = wb.expiry.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Long> e = it.next();
                if (e.getValue() <= now) {
                    it.remove();
                    removeFromColumn(wb, Pos.unpack(e.getKey()));
                }
            }
        }
    }

    public void clear() { placed.clear(); }

    private static void removeFromColumn(WorldBlocks wb, Pos pos) {
        long col = column(pos.x(), pos.z());
        TreeSet<Integer> ys = wb.columns.get(col);
        if (ys == null) return;
        ys.remove(pos.y());
        if (ys.isEmpty()) wb.columns.remove(col);
        updateTower(wb, col, pos.x(), pos.z());
    }

    private static void updateTower(WorldBlocks wb, long col, int x, int z) {
        TreeSet<Integer> ys = wb.columns.get(col);
        // Fewer than 10 Y values can never hold a run of 10, so the walk is skipped.
        if (ys == null || ys.size() < 10) { wb.towers.remove(col); return; }
        // walk down the contiguous run containing the top
        int top = ys.last();
        int run = 0;
        // Y values 60 to 69 give a run of 10 and a tower at y 69. Y values 60 to 68 plus 70 give a
        // top run of 1 and no tower.
        for (int y = top; ys.contains(y); y--) run++;
        if (run >= 10) wb.towers.put(col, new Pos(x, top, z));
        else wb.towers.remove(col);
    }
}
