package dev.ixvador.pathfinding;

import dev.ixvador.config.Settings;
import dev.ixvador.platform.GameServer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.util.Pos;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pathfinding service: captures snapshot grids on the calling thread and runs A* on a worker pool,
 * lowering the dynamic node cap by 20% when the average latency exceeds 500ms (raising it by 10%
 * below 125ms). In synchronous mode the search gets a 20ms time budget.
 */
public final class PathService {

    /** Horizontal radius of a pathfinding snapshot grid, in columns. */
    public static final int ASTAR_REGION_RADIUS = 48;

    private static final long ASYNC_TIME_BUDGET_MS = 250L;
    private static final long SYNC_TIME_BUDGET_MS = 20L;

    private final GameServer server;
    private final ChunkSnapshotCache snapshots;
    private final Settings settings;
    private final Logger logger;
    private final ExecutorService pool;
    private final AtomicInteger activeTasks = new AtomicInteger();
    private final AtomicInteger samples = new AtomicInteger();
    private final AtomicLong totalMs = new AtomicLong();
    private volatile int effectiveNodeCap;
    private long lastCaptureMs;
    private boolean closed;

    public PathService(GameServer server, Settings settings, Logger logger) {
        this.server = server;
        this.snapshots = new ChunkSnapshotCache(server);
        this.settings = settings;
        this.logger = logger;
        this.effectiveNodeCap = settings.nodeCap.value();
        // Leaves two cores free, clamped to 1..4 threads: 8 cores give 4, 4 cores give 2, 2 cores
        // give 1.
        int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 2));
        AtomicInteger n = new AtomicInteger();
        this.pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "IxvaDor-Pathfinding-" + n.incrementAndGet());
            // Daemon threads never keep the JVM alive, even if a search is still running.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
        BlockCosts.init();
    }

    /**
     * Plans a path from {@code start} to {@code target}. The snapshot is captured on the calling
     * thread; the A* calculation runs on the pool when asynchronous pathfinding is enabled.
     * Completes with {@code null} if the service is stopped or the search fails.
     */
    public CompletableFuture<PathResult> findPath(GameWorld world, Pos start, Pos target,
                                                  boolean allowPlacement, boolean allowBoat) {
        if (closed) return CompletableFuture.completedFuture(null);
        long t0 = System.nanoTime();
        // The snapshot is taken on the caller's thread, and the worker reads only this grid, never
        // the live world.
        SnapshotGrid grid = snapshots.capture(world, start.x(), start.z(), ASTAR_REGION_RADIUS);
        lastCaptureMs = (System.nanoTime() - t0) / 1_000_000L;
        // The cap is read once per request, so later adjustments never change a search already
        // submitted.
        int cap = settings.dynamicNodes.on() ? effectiveNodeCap : settings.nodeCap.value();
        double greed = settings.greediness.value();
        // Latency is measured from submission, so in async mode time spent queued for a pool
        // thread also raises the average.
        long submitted = System.currentTimeMillis();
        if (!settings.asyncPaths.on()) {
            PathResult r = safeFind(grid, start, target, cap, SYNC_TIME_BUDGET_MS, greed, allowPlacement, allowBoat);
            record(System.currentTimeMillis() - submitted);
            return CompletableFuture.completedFuture(r);
        }
        activeTasks.incrementAndGet();
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (closed) return null;
                return safeFind(grid, start, target, cap, ASYNC_TIME_BUDGET_MS, greed, allowPlacement, allowBoat);
            } finally {
                activeTasks.decrementAndGet();
                record(System.currentTimeMillis() - submitted);
            }
        }, pool);
    }

    private PathResult safeFind(CostProvider grid, Pos start, Pos target, int cap, long budget, double greed,
                                boolean place, boolean boat) {
        try {
            return AStar.get().findPath(grid, start, target, cap, budget, greed, place, boat);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "A* error", e);
            // A failed search gives null, the same result as a stopped service.
            return null;
        }
    }

    private void record(long ms) {
        samples.incrementAndGet();
        totalMs.addAndGet(ms);
    }

    public void invalidate(GameWorld world, Pos pos) {
        snapshots.invalidate(world, pos.x(), pos.z());
    }

    public void invalidate(GameWorld world, int x, int z) {
        snapshots.invalidate(world, x, z);
    }

    /** Slow tick: re-evaluates the dynamic node cap every 20 ticks, prunes the snapshot cache every 100. */
    public void tick() {
        int now = server.currentTick();
        // Ticks divisible by 100 are also divisible by 20, so both steps run on those ticks.
        if (now % 20 == 0) adjustNodeCap();
        if (now % 100 == 0) snapshots.purge();
    }

    private void adjustNodeCap() {
        // Both counters are drained even when dynamic mode is off, so old samples never carry into
        // a later window.
        int n = samples.getAndSet(0);
        long total = totalMs.getAndSet(0L);
        if (!settings.dynamicNodes.on() || n == 0) return;
        // Integer average: from 125 to 500 ms inclusive the cap stays unchanged.
        long avg = total / n;
        if (avg > 500L) {
            // A 20% cut, never below 50: 1000 becomes 800, and 60 becomes 50.
            effectiveNodeCap = Math.max(50, (int) (effectiveNodeCap * 0.8));
        } else if (avg < 125L && effectiveNodeCap < 5000) {
            // The ceiling rounds up any fraction, so a cap below 5000 always grows by at least
            // one, up to 5000.
            effectiveNodeCap = Math.min(5000, (int) Math.ceil(effectiveNodeCap * 1.1));
        }
    }

    /** Current effective node cap (dynamic when enabled). */
    public int effectiveNodeCap() {
        return settings.dynamicNodes.on() ? effectiveNodeCap : settings.nodeCap.value();
    }

    /** Restores the effective cap to the configured base. */
    public void resetNodeCap() {
        effectiveNodeCap = settings.nodeCap.value();
    }

    public int activeTasks() {
        return activeTasks.get();
    }

    public long lastCaptureMs() {
        return lastCaptureMs;
    }

    /** Stops the pool and clears the snapshot cache. */
    public void shutdown() {
        closed = true;
        // Interrupts running searches and completes queued ones with null, then waits at most
        // 2 seconds for them to end.
        for (Runnable queued : pool.shutdownNow()) queued.run();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        snapshots.clear();
    }
}
