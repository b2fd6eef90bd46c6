package dev.ixvador.bot.ai;

import dev.ixvador.bot.Bot;
import dev.ixvador.pathfinding.PathResult;
import dev.ixvador.pathfinding.PathService;
import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GameBoat;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameHorse;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Platform;
import dev.ixvador.util.Face;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

/**
 * Goal seeker.
 *
 * <p>Follows background A* paths toward a resolved target. Far targets are
 * approached through intermediate steps, skybasing targets through a standable
 * spot nearby. Also handles lookahead splicing, water, boats and parkour jumps.
 */
public final class Navigator {

    /** Normal node-reach radius in squared blocks. */
    private static final double NODE_REACH_SQ = 1.5 * 1.5;
    /**
     * A radius of 0.6 blocks, squared.
     */
    private static final double NODE_REACH_TIGHT_SQ = 0.36;
    /** Falling farther than this below the current node counts as straying. */
    private static final double STRAY_BELOW = 3.0;
    /** Once grounded, farther than this horizontally (or STRAY_ABOVE above) counts as straying. */
    private static final double STRAY_HORIZONTAL = 5.0;
    private static final double STRAY_ABOVE = 7.0;
    /** Depth scanned below an airborne bot for its landing spot. */
    private static final int LANDING_SCAN = 64;
    /** Age in milliseconds after which a path is recalculated. */
    private static final long STALE_MS = 2000;
    /** Lookahead trigger when this many nodes remain. */
    private static final int LOOKAHEAD_TRIGGER = 25;

    /**
     * Limit on path goals, in Manhattan blocks from the bot.
     */
    private static final int MAX_DISTANCE = 150;
    private static final int APPROACH_RADIUS = 12;

    /**
     * Step lengths for intermediate goals toward far targets. The straight
     * step is FAR_STEP blocks long.
     */
    private static final int FAR_STEP = 96;
    private static final int STEP_LENGTHS[] = {FAR_STEP, 64, 40, 20};
    /** Step angles in degrees: straight, then fanning out to both sides. */
    private static final int STEP_ANGLES[] = {0, 30, -30, 60, -60};

    /** Search radius for a standable spot around a step. */
    private static final int STEP_RADIUS = 5;
    /** A kept step is dropped once the bot is this close to it or it stops gaining ground. */
    private static final int STEP_KEEP = 4;
    /** Re-search when the true target has moved enough to matter. */
    private static final int STEP_KEEP_TARGET_MOVE = 16;

    /** Vertical band searched around the bot's level in worlds with a ceiling. */
    private static final int CEILING_BAND = 12;
    /** Height above the surface from which a target counts as skybasing. */
    private static final int SKYBASE_MIN_ELEVATION = 3;
    /** A target this close in height and distance is treated as reachable directly. */
    private static final int SAME_LEVEL_DY = 2;
    /**
     * Horizontal radius, in blocks.
     */
    private static final int SAME_LEVEL_RADIUS = 32;

    /** Ticks a resolved target is reused for. */
    private static final int RESOLVE_CACHE_TICKS = 10;
    /** Air remaining (of 300) at which a submerged bot must surface to breathe. */
    private static final int WATER_ASCEND_AIR = 60;
    /** Air above which a breath-ascent yields back to cruising. */
    private static final int WATER_RESUME_AIR = 220;
    private static final int PARKOUR_TIMEOUT_TICKS = 60;
    /** Ticks to wait on a placement before the route counts as unbuildable. */
    private static final int FLOOR_WAIT_TICKS = 220;
    /** Shortest water run worth a boat. */
    private static final int BOAT_MIN_RUN = 6;
    /** Weight of the swim distance when scoring shore exits. */
    private static final double SWIM_EXIT_WEIGHT = 3.0;

    private final Bot bot;
    private final Personality personality;

    private PathResult current;
    private int pathIndex;

    private Pos lastTarget;
    private long lastCalcMs;
    /** Input/output cache for the preceding goal-seek resolution. */
    private Pos lastResolvedReal;
    private Pos lastResolved;
    /**
     * The cache starts expired.
     */
    private int lastResolvedTick = -RESOLVE_CACHE_TICKS * 20;
    /** Resolution mode shown in the admin debug bar. */
    private String lastResolveMode = "init";
    /**
     * The first debug message goes out immediately.
     */
    private int lastResolveDebugTick = -200;

    /** Running background path search. */
    private CompletableFuture<PathResult> task;
    /**
     * True while the running task is a continuation searched from the path end, to be spliced onto
     * the current path.
     */
    private boolean lookahead;
    /** Finished-search path end that already failed as a lookahead splice start. */
    private Pos lookaheadDeadEnd;

    private final ArrayDeque<Pos> mineQueue = new ArrayDeque<>();
    private final ArrayDeque<Pos> placeQueue = new ArrayDeque<>();
    private boolean parkouring;
    private Pos parkourTarget;
    private int parkourTicks;
    /** Set while the next floor block could not be placed yet. */
    private boolean waitingForFloor;
    private int floorWaitTicks;

    private enum WaterMode { NONE, CRUISE, ASCEND_FOR_AIR }
    private WaterMode waterMode = WaterMode.NONE;

    /** Escape point kept stable across recalculations. */
    private Pos escapeTarget;

    /** Whether the last waypoint came from an A* path. */
    private boolean onPath;
    private String stepNote = "";
    private Pos keptStep;
    private Pos keptStepTarget;
    private String keptStepNote = "";
    /** Side (1 or -1) preferred for angled steps. */
    private int stepSide = 1;
    /** Server tick until which boats are not used. */
    private int boatBlockedUntil;

    public Navigator(Bot bot) {
        this.bot = bot;
        this.personality = new Personality(bot.id());
    }

    private GameWorld world() {
        return bot.world();
    }

    public Vec3 waypoint(Vec3 finalTarget) {
        personality.tick();
        return astarWaypoint(resolveWaterAwareTarget(finalTarget));
    }

    /**
     * Waypoint toward a point away from the threat. The point is kept until it is
     * reached or the path toward it ends, then a new one is picked.
     */
    public Vec3 escapeWaypoint(Vec3 threat) {
        personality.tick();
        Pos botPos = bot.blockPos();
        boolean reached = escapeTarget != null && botPos.manhattan(escapeTarget) < 5;
        boolean pathDone = current != null && pathIndex >= current.path().size();
        boolean idle = task == null && current == null;
        if (escapeTarget == null || reached || pathDone || idle) {
            escapeTarget = pickEscapePoint(threat);
        }
        return astarWaypoint(Vec3.bottomCenter(escapeTarget));
    }

    /** Drop the escape leg so a subsequent pursuit starts fresh. */
    public void clearEscapeTarget() {
        escapeTarget = null;
    }

    /** A surface point 40-69 blocks away from the threat, within a 120 degree spread. */
    private Pos pickEscapePoint(Vec3 threat) {
        Vec3 away = bot.pos().subtract(threat).horizontal().normalize();
        // If the bot stands on the threat's position, it flees opposite its facing.
        if (away.lengthSqr() < 1.0e-6) away = bot.forwardVector().scale(-1.0);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The random offset is -60 to +60 degrees from straight away.
        Vec3 dir = away.rotateY((random.nextDouble() - 0.5) * Math.toRadians(120.0));
        int dist = 40 + random.nextInt(30);
        int tx = bot.blockPos().x() + (int) (dir.x() * dist);
        int tz = bot.blockPos().z() + (int) (dir.z() * dist);
        GameWorld w = world();
        // If the chunk is not loaded, the bot's own height is used.
        int ty = w.isChunkLoaded(tx >> 4, tz >> 4)
                ? WorldUtil.surfaceY(w, tx, tz) : bot.blockPos().y();
        return new Pos(tx, ty, tz);
    }

    /**
     * Primary driver. Resolves the target, keeps a background path search
     * going and follows the current path.
     */
    private Vec3 astarWaypoint(Vec3 finalTarget) {
        onPath = false;
        Pos botPos = anchorPos();
        Pos realTarget = finalTarget.toPos();
        Pos targetPos = resolveTarget(botPos, realTarget);
        boolean allowPlacement = bot.brain().canPlaceToweringBlocksNearTarget();
        emitResolveDebug(botPos, realTarget, targetPos, allowPlacement);
        if (!allowPlacement) {
            placeQueue.clear();
            // A path that depends on placed blocks cannot be walked without placement, so it is
            // discarded.
            if (current != null && !current.toPlace().isEmpty()) {
                current = null;
                pathIndex = 0;
            }
        }
        // With no goal in range, no search is requested and the raw target is returned.
        if (targetPos == null) {
            clearDebug();
            return finalTarget;
        }

        // A finished search is taken over before the re-plan checks, so those checks judge the
        // newest path.
        consumeFinishedTask();

        // Trigger a re-plan if the old path is stale or the resolved target moved.
        boolean needsRecalc = false;
        if (current != null && task == null) {
            boolean stale = System.currentTimeMillis() - lastCalcMs > STALE_MS;
            // For example, a target 15 blocks away triggers a re-plan once it moves more than 2
            // blocks.
            int threshold = recalcThreshold(botPos.manhattan(targetPos));
            boolean targetMoved = lastTarget == null || lastTarget.manhattan(targetPos) > threshold;
            needsRecalc = stale || targetMoved;
        }
        // Re-plan when the bot was pushed off the path.
        if (current != null && (task == null || lookahead) && strayedFromPath()) {
            needsRecalc = true;
        }

        if (current != null && task == null && !current.complete() && !needsRecalc) {
            int total = current.path().size();
            Pos end = current.path().get(total - 1);
            // Near the end of a partial path, search on from its end and splice the result.
            if (pathIndex >= total / 2 && total - pathIndex <= LOOKAHEAD_TRIGGER
                    && !end.equals(lookaheadDeadEnd)) {
                lookahead = true;
                requestPath(end, targetPos);
            }
        }

        // The running task must be cancelled first: requestPath does nothing while a task exists.
        // cancelTask also clears the lookahead flag, so the new result replaces the path instead
        // of being spliced onto it.
        if (needsRecalc) {
            cancelTask();
            requestPath(botPos, targetPos);
        } else if ((current == null || pathIndex >= current.path().size()) && task == null) {
            requestPath(botPos, targetPos);
        }

        if (current != null && pathIndex < current.path().size()) {
            // A null waypoint tells the caller that executeParkourTick is steering this tick.
            if (parkouring) return null;
            if (tickActions()) {
                onPath = true;
                updateDebug();
                // While waiting for a floor block, hold at the last walked node.
                int node = waitingForFloor && pathIndex > 0 ? pathIndex - 1 : pathIndex;
                return Vec3.bottomCenter(current.path().get(node));
            }
            Vec3 wp = advanceToNextNode(finalTarget);
            // advanceToNextNode sets current to null at the path end, so onPath reflects whether a
            // path remains.
            onPath = current != null; // reaching the path end clears current
            updateDebug();
            return wp;
        }

        clearDebug();
        // Without a path, the bot walks straight at the goal only when the fallback setting is on.
        // Otherwise it gets no waypoint.
        return bot.settings().fallbackDumb.on() ? Vec3.bottomCenter(targetPos) : null;
    }

    public boolean onPath() {
        return onPath;
    }

    /** Whether boat traversal is usable right now: setting holds and nothing backed off. */
    private boolean boatsAllowed() {
        return bot.settings().allowBoat.on()
                && Platform.server().currentTick() >= boatBlockedUntil;
    }

    /** Disable boats for the given number of ticks. */
    public void blockBoats(int ticks) {
        boatBlockedUntil = Platform.server().currentTick() + ticks;
    }

    /**
     * The far end of a surface water run starting within the next few path nodes.
     * Null when there is none, or when not riding and the run is short or its
     * start is not close by.
     */
    public Pos boatCrossingGoal(boolean riding) {
        if (current == null || !boatsAllowed()) return null;
        List<Pos> path = current.path();
        GameWorld w = world();
        int start = -1;
        // Only the current node and the next two can start a crossing.
        for (int i = pathIndex; i < Math.min(path.size(), pathIndex + 3); i++) {
            if (isBoatWater(w, path.get(i))) { start = i; break; }
        }
        if (start < 0) return null;
        int end = start;
        while (end + 1 < path.size() && isBoatWater(w, path.get(end + 1))) end++;
        // Short runs or far starts only count once already riding.
        if (!riding && (end - start + 1 < BOAT_MIN_RUN
                || bot.pos().distanceTo(Vec3.bottomCenter(path.get(start))) > 3.0)) {
            return null;
        }
        return path.get(end);
    }

    /** Surface water: water with no fluid above it. */
    private static boolean isBoatWater(GameWorld w, Pos p) {
        return WorldUtil.isWater(w, p) && !WorldUtil.hasFluid(w, p.above());
    }

    /** Take over the result of a finished path search. */
    private void consumeFinishedTask() {
        if (task == null || !task.isDone()) return;
        PathResult result;
        try {
            // join wraps a failed search in a CompletionException and a cancelled one in a
            // CancellationException. Both are RuntimeExceptions and are treated as a failed
            // search.
            result = task.join();
        } catch (RuntimeException e) {
            result = null;
        }
        // Placement may have been revoked since the search was requested, so a result that needs
        // placed blocks is discarded.
        if (result != null && !bot.brain().canPlaceToweringBlocksNearTarget()
                && !result.toPlace().isEmpty()) result = null;
        // This is captured before the lookahead flag is reset. A spliced path keeps pathIndex
        // unchanged, so its queued mine and place actions stay valid and are not cleared.
        boolean samePath = lookahead && current != null;
        if (result != null) {
            if (lookahead && current != null) {
                // Append the lookahead continuation to the current path.
                List<Pos> path = new ArrayList<>(current.path());
                // The continuation was searched from the last node of the current path, so its
                // first node repeats that node and is skipped. A continuation of a single node
                // adds nothing, so that end is marked as a dead end and the lookahead is not
                // retried from it.
                if (result.path().size() > 1) {
                    path.addAll(result.path().subList(1, result.path().size()));
                } else {
                    lookaheadDeadEnd = path.getLast();
                }
                Set<Pos> mine = new LinkedHashSet<>(current.toMine());
                mine.addAll(result.toMine());
                Set<Pos> place = new LinkedHashSet<>(current.toPlace());
                place.addAll(result.toPlace());
                current = new PathResult(path, mine, place, result.complete(),
                        current.nodesExplored() + result.nodesExplored(),
                        current.timeMs() + result.timeMs());
            } else {
                current = result;
                pathIndex = 0;
            }
        } else if (!lookahead) {
            current = null;
            pathIndex = 0;
        } else if (current != null) {
            // The lookahead from this end found no continuation.
            lookaheadDeadEnd = current.path().getLast();
        }
        lookahead = false;
        task = null;
        if (!samePath) {
            mineQueue.clear();
            placeQueue.clear();
        }

        if (bot.settings().debugPaths.on()) {
            GamePlayer p = bot.target();
            if (p != null && p.hasPermission("ixvador.admin")) {
                PathService ps = bot.manager().plugin().pathService();
                String msg = current == null
                        ? String.format("[A*] FAILED | snapshot: %dms | queue: %d",
                                ps.lastCaptureMs(), ps.activeTasks())
                        : String.format("[A*] %s | %dms | %d nodes | snapshot: %dms | queue: %d",
                                current.complete() ? "COMPLETE" : "PARTIAL",
                                current.timeMs(), current.nodesExplored(),
                                ps.lastCaptureMs(), ps.activeTasks());
                p.sendActionBar(Component.text(msg));
            }
        }
    }

    private void requestPath(Pos start, Pos target) {
        // At most one search runs at a time.
        if (task != null) return;
        boolean allowPlacement = bot.brain().canPlaceToweringBlocksNearTarget();
        task = bot.manager().plugin().pathService()
                .findPath(world(), start, target, allowPlacement, boatsAllowed());
        lastTarget = target;
        // A lookahead does not restart the staleness clock, so the full path is still recalculated
        // from the bot STALE_MS after the last full search.
        if (!lookahead) lastCalcMs = System.currentTimeMillis();
    }

    private void cancelTask() {
        if (task == null) return;
        // This does not interrupt a search that is already running. Its result is simply never
        // taken over.
        task.cancel(false);
        task = null;
        lookahead = false;
    }

    /** Re-plan window scales with distance, guarding against oscillation at speed. */
    private static int recalcThreshold(int dist) {
        // The threshold is 1 block up to a distance of 9, 2 blocks up to 20, and 4 blocks beyond
        // that.
        if (dist <= 9) return 1;
        return dist <= 20 ? 2 : 4;
    }

    /**
     * Whether the bot left the current path: it fell well below the current node,
     * or, while grounded, is far from it horizontally or far above it.
     */
    private boolean strayedFromPath() {
        if (current == null || pathIndex >= current.path().size()) return false;
        // Vehicles and parkour jumps leave the path on purpose.
        if (parkouring || bot.isRiding()) return false;
        var node = current.path().get(pathIndex);
        var p = bot.pos();
        double dy = p.y() - node.y();
        // Dropping more than 3 blocks below the node counts as straying, even in mid-air.
        if (dy < -STRAY_BELOW) return true;
        // While airborne only a fall below the node counts.
        if (!bot.onGround()) return false;
        double horizontal = Math.hypot(p.x() - (node.x() + 0.5),
                p.z() - (node.z() + 0.5));
        return horizontal > STRAY_HORIZONTAL || dy > STRAY_ABOVE;
    }

    /** Advance past the current node once reached and return the node to walk to. */
    private Vec3 advanceToNextNode(Vec3 finalTarget) {
        if (current == null || pathIndex >= current.path().size()) return finalTarget;
        Pos next = current.path().get(pathIndex);
        Vec3 centre = Vec3.bottomCenter(next);

        GameEntity vehicle = bot.vehicle();
        // When riding a horse, reach is measured from the horse.
        Vec3 p = vehicle instanceof GameHorse ? vehicle.position() : bot.pos();
        double dx = p.x() - centre.x();
        double dz = p.z() - centre.z();
        double dy = p.y() - centre.y();
        double distSq = dx * dx + dz * dz;

        boolean reached = distSq < NODE_REACH_TIGHT_SQ;
        // Between the tight radius of 0.6 blocks and the normal radius of 1.5 blocks, the node is
        // passed only at the path end, while riding, or when the next node can be walked to in a
        // straight line. This keeps the bot from cutting corners into walls.
        if (!reached && distSq < NODE_REACH_SQ) {
            // Within the wider radius, advance only if the next node can be walked to directly.
            reached = pathIndex + 1 >= current.path().size()
                    || vehicle != null
                    || straightWalkClear(p, current.path().get(pathIndex + 1));
        }

        // A node does not count as reached while the bot is more than 0.2 blocks below it or 1.5
        // blocks or more above it. This covers mid-fall and climbing.
        if (reached && dy > -0.2 && dy < 1.5) {
            pathIndex++;
            if (pathIndex >= current.path().size()) {
                current = null;
                return finalTarget;
            }
            Pos prev = next;
            next = current.path().get(pathIndex);
            centre = Vec3.bottomCenter(next);
            beginStep(prev, next, vehicle == null);
        }
        return centre;
    }

    /** Sets up the step from {@code prev} to the next node: a parkour jump or its queued actions. */
    private void beginStep(Pos prev, Pos next, boolean onFoot) {
        // A straight gap of two or more blocks on foot is a parkour jump.
        int gapX = Math.abs(prev.x() - next.x());
        int gapZ = Math.abs(prev.z() - next.z());
        // Only axis-aligned gaps count as parkour. For example, (0,64,0) to (3,64,0) is a
        // jump, but a diagonal gap is not.
        if ((gapX >= 2 || gapZ >= 2) && (gapX == 0 || gapZ == 0) && onFoot) {
            parkouring = true;
            parkourTarget = next;
            parkourTicks = 0;
        }
        enqueueActions(prev, next);
    }

    /** Whether the straight line to the node is free at feet and head height. */
    private boolean straightWalkClear(Vec3 from, Pos node) {
        GameWorld w = world();
        Vec3 to = Vec3.bottomCenter(node);
        double dx = to.x() - from.x();
        double dz = to.z() - from.z();
        // Samples are taken every 0.25 blocks, and both endpoints are excluded.
        int steps = (int) Math.ceil(Math.hypot(dx, dz) / 0.25);
        // Adding 0.5 before flooring puts a bot standing on a half block (for example at y 64.5)
        // on the level above its floor.
        int feet = (int) Math.floor(from.y() + 0.5);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            int x = (int) Math.floor(from.x() + dx * t);
            int z = (int) Math.floor(from.z() + dz * t);
            if (WorldUtil.collides(w, new Pos(x, feet, z))
                    || WorldUtil.collides(w, new Pos(x, feet + 1, z))) return false;
        }
        return true;
    }

    private void enqueueActions(Pos from, Pos node) {
        if (bot.isRiding() || current == null) return;
        GameWorld w = world();
        // Headroom for stepping up.
        if (node.y() > from.y() && WorldUtil.collides(w, from.above(2))) {
            mineQueue.addLast(from.above(2));
        }
        // Digging straight down.
        if (node.x() == from.x() && node.z() == from.z()
                && node.y() < from.y() - 1
                && WorldUtil.collides(w, from.below())) {
            mineQueue.addLast(from.below());
        }
        // Clear the node itself.
        if (WorldUtil.collides(w, node)) mineQueue.addLast(node);
        if (WorldUtil.collides(w, node.above())) mineQueue.addLast(node.above());
        // Floor to place under the node, unless in water.
        boolean water = WorldUtil.hasFluid(w, node) || WorldUtil.hasFluid(w, node.above());
        // Floors are queued only when placement is allowed and the block under the node has no
        // collision.
        if (!water && bot.brain().canPlaceToweringBlocksNearTarget()
                && !WorldUtil.collides(w, node.below())) {
            placeQueue.addLast(node.below());
        }
    }

    /** Execute queued actions. Returns whether this tick is still waiting on them. */
    private boolean tickActions() {
        waitingForFloor = false;
        if (bot.isRiding()) {
            mineQueue.clear();
            placeQueue.clear();
            return false;
        }
        boolean canPlace = bot.brain().canPlaceToweringBlocksNearTarget();
        // If placement is revoked while a queued floor is still open air, the path cannot be
        // walked, so it is dropped. If every queued floor is already filled, only the queue is
        // cleared.
        if (!canPlace && !placeQueue.isEmpty()) {
            if (floorMissing()) {
                dropPath();
                return false;
            }
            placeQueue.clear();
        }

        if (bot.mining().isMining()) return true;
        GameWorld w = world();

        while (!mineQueue.isEmpty()) {
            Pos next = mineQueue.peekFirst();
            // Blocks that are already gone are dropped from the queue. Only one mining job is
            // started per tick.
            if (WorldUtil.collides(w, next)) {
                bot.mining().startNoStop(next);
                mineQueue.pollFirst();
                return true;
            }
            mineQueue.pollFirst();
        }

        while (!placeQueue.isEmpty()) {
            if (!canPlace) {
                placeQueue.clear();
                return false;
            }
            Pos floor = placeQueue.peekFirst();
            // A floor that is already filled is skipped and resets the wait counter.
            if (!WorldUtil.canBeReplaced(w, floor)) {
                placeQueue.pollFirst();
                floorWaitTicks = 0;
                continue;
            }
            // Floor at or above the bot's feet: jump first and place while rising.
            Pos me = bot.blockPos();
            // A floor at or above the feet in the bot's own column is a pillar step. The bot
            // jumps, waits while rising, and places the block on the way down.
            if (floor.x() == me.x() && floor.z() == me.z() && floor.y() >= me.y()) {
                if (bot.onGround()) {
                    bot.motor().jump();
                    return true;
                }
                if (bot.velocity().y() > 0.0) return true;
            }
            if (bot.placeBlock(floor, Blocks.COBBLESTONE, true)) {
                bot.brain().noteBuildBlockPlaced();
                placeQueue.pollFirst();
                floorWaitTicks = 0;
                return true;
            }
            // Give up the path when the floor cannot be placed for too long.
            if (++floorWaitTicks > FLOOR_WAIT_TICKS) {
                dropPath();
                return false;
            }
            // The placement is retried next tick.
            waitingForFloor = true;
            return true;
        }
        return false;
    }

    /** True when any queued floor position is open air. */
    private boolean floorMissing() {
        GameWorld w = world();
        for (Pos floor : placeQueue) {
            if (WorldUtil.canBeReplaced(w, floor)) return true;
        }
        return false;
    }

    /** Abandon the current path and its queued actions. */
    private void dropPath() {
        current = null;
        pathIndex = 0;
        mineQueue.clear();
        placeQueue.clear();
        floorWaitTicks = 0;
        cancelTask();
    }

    public boolean isParkouring() {
        return parkouring;
    }

    public void executeParkourTick() {
        if (!parkouring || parkourTarget == null) return;
        // After PARKOUR_TIMEOUT_TICKS the jump is abandoned along with the whole path.
        if (++parkourTicks > PARKOUR_TIMEOUT_TICKS) {
            parkouring = false;
            current = null;
            return;
        }
        Vec3 target = Vec3.bottomCenter(parkourTarget);
        bot.lookAt(target.add(0, 1.5, 0));
        bot.motor().setSprinting(true);
        Vec3 dir = target.subtract(bot.pos()).horizontal().normalize();
        bot.motor().walk(dir);
        // Jump at the edge or when blocked.
        Pos edge = bot.pos().add(dir.scale(0.4)).add(0, -0.2, 0).toPos();
        if (bot.onGround() && (!WorldUtil.collides(world(), edge) || bot.horizontalCollision())) {
            bot.motor().jump();
        }
        Vec3 p = bot.pos();
        double dx = p.x() - target.x();
        double dz = p.z() - target.z();
        double dy = p.y() - target.y();
        // A squared distance below 1.5 means within about 1.22 blocks horizontally.
        if (dx * dx + dz * dz < 1.5 && dy > -0.5 && dy < 1.5) {
            parkouring = false;
            pathIndex++;
            if (current != null && pathIndex < current.path().size()) {
                beginStep(parkourTarget, current.path().get(pathIndex), bot.vehicle() == null);
            }
        } else if (p.y() < target.y() - 2.0) {
            parkouring = false;
            current = null;
        }
    }

    public boolean shouldSprintJump() {
        if (current == null || pathIndex >= current.path().size() || parkouring) return false;
        Pos cur = bot.blockPos();
        Pos next = current.path().get(pathIndex);
        // Sprint-jumping applies only on level steps.
        if (next.y() != cur.y()) return false;
        GameWorld w = world();
        // Sprint-jump under a low ceiling or along a level stretch.
        boolean ceiling = WorldUtil.collides(w, cur.above(2))
                || WorldUtil.collides(w, next.above(2));
        if (ceiling) return true;
        return pathIndex + 1 < current.path().size()
                && current.path().get(pathIndex + 1).y() == cur.y();
    }

    /** Whether a block too hard to mine lies on the line from the bot's eyes to the target. */
    public boolean hasIndestructibleBlockInPath(Vec3 targetEye) {
        Vec3 from = bot.eyePos();
        Vec3 dir = targetEye.subtract(from);
        double len = dir.length();
        if (len < 0.01) return false;
        Vec3 unit = dir.normalize().scale(0.5);
        int steps = (int) Math.ceil(len / 0.5);
        GameWorld w = world();
        for (int i = 1; i <= steps; i++) {
            Pos check = from.add(unit.scale(i)).toPos();
            // Unloaded blocks give no verdict.
            if (!WorldUtil.isLoaded(w, check)) return false;
            GameBlock b = w.block(check);
            if (b.type().is(BlockTrait.AIR)) continue;
            if (b.isPassable()) continue;
            // Hardness 50 and above, or unbreakable.
            float h = b.type().hardness();
            // Negative hardness marks an unbreakable block.
            if (h >= 50.0f || h < 0.0f) return true;
        }
        return false;
    }

    /** Largest drop of 1-5 blocks in the next few path steps. */
    public int plannedFallHeight() {
        if (current == null || pathIndex >= current.path().size()) return 0;
        List<Pos> path = current.path();
        // The window runs from the previous node to three nodes ahead. Drops of more than 5 blocks
        // are ignored.
        int from = Math.max(0, pathIndex - 1);
        int to = Math.min(path.size() - 1, pathIndex + 3);
        int height = 0;
        for (int i = from; i < to; i++) {
            int dy = path.get(i).y() - path.get(i + 1).y();
            if (dy >= 1 && dy <= 5) height = Math.max(height, dy);
        }
        return height;
    }

    public List<Pos> currentPath() {
        return current == null ? null : current.path();
    }

    public int pathIndex() {
        return pathIndex;
    }

    public void reset() {
        current = null;
        pathIndex = 0;
        lastTarget = null;
        lastCalcMs = 0;
        lastResolvedReal = null;
        lastResolved = null;
        lastResolvedTick = -RESOLVE_CACHE_TICKS * 20;
        lastResolveMode = "reset";
        lastResolveDebugTick = -200;
        keptStep = null;
        keptStepTarget = null;
        mineQueue.clear();
        placeQueue.clear();
        floorWaitTicks = 0;
        parkouring = false;
        lookahead = false;
        lookaheadDeadEnd = null;
        cancelTask();
        clearDebug();
    }

    // --- Path goal resolver -------------------------------------------

    /**
     * Resolve the real target to a path goal: a standable approach for skybasing
     * targets and an intermediate step for far ones. Null when nothing is in range.
     */
    private Pos resolveTarget(Pos botPos, Pos real) {
        int now = Platform.server().currentTick();
        // The cache is reused for up to RESOLVE_CACHE_TICKS ticks while the target moves at most 2
        // blocks (Manhattan). A cached null result is returned as well.
        if (lastResolvedReal != null
                && now - lastResolvedTick <= RESOLVE_CACHE_TICKS
                && lastResolvedReal.manhattan(real) <= 2) {
            if (lastResolved != null) lastResolveMode = "cache";
            return lastResolved;
        }

        GameWorld w = world();
        // When the bot is more than 2 blocks above the target, it is sent straight at the target
        // and no approach spot is searched.
        boolean botAbove = botPos.y() - real.y() > 2;

        // A target up off natural ground needs a standable approach spot nearby.
        boolean needsApproach = !botAbove && !sameLevelNearby(botPos, real)
                && isTargetAirborneOrSkybasing(w, real);
        Pos resolved = real;
        String mode = needsApproach ? "skybase" : "direct";
        if (needsApproach) {
            Pos approach = closestStandableNear(real, botPos, APPROACH_RADIUS,
                    (x, z) -> standableInColumn(x, z, real.y(), true));
            if (approach != null) {
                resolved = approach;
                mode = "skybase-approach";
            } else {
                mode = "skybase-no-approach";
            }
        }

        if (botPos.manhattan(resolved) > MAX_DISTANCE) {
            Pos step = intermediateTarget(botPos, resolved);
            if (step != null) {
                resolved = step;
                mode = mode + "+step" + stepNote;
            }
        }
        // If the bot is still beyond range, the code tries stepping toward the real target instead
        // of the approach spot. If nothing is within range, a null result is cached so the search
        // is not repeated every tick.
        if (botPos.manhattan(resolved) > MAX_DISTANCE) {
            Pos fallback = resolved.equals(real) ? null : intermediateTarget(botPos, real);
            if (fallback == null || botPos.manhattan(fallback) > MAX_DISTANCE) {
                lastResolveMode = mode + "+null" + stepNote;
                lastResolvedReal = real;
                lastResolved = null;
                lastResolvedTick = now;
                return null;
            }
            resolved = fallback;
            mode = mode + "+force-step" + stepNote;
        }

        // The relaxed search runs only when neither the approach nor a step replaced the real
        // target.
        if (needsApproach && resolved.equals(real)) {
            // No strict approach found: accept any standable spot nearby.
            Pos soft = closestStandableNear(real, botPos, APPROACH_RADIUS,
                    (x, z) -> standableInColumn(x, z, real.y(), false));
            if (soft != null) {
                resolved = soft;
                mode = "skybase-soft-approach";
            }
        }

        lastResolvedReal = real;
        lastResolved = resolved;
        lastResolvedTick = now;
        lastResolveMode = mode;
        return resolved;
    }

    private static final record ShoreExit(Pos water, Pos land) {}

    /**
     * Standable step toward a far target, trying shorter lengths and wider angles;
     * falls back to surface water. Null when neither is found.
     */
    private Pos intermediateTarget(Pos botPos, Pos target) {
        stepNote = "";
        Vec3 flat = new Vec3(target.x() - botPos.x(), 0.0, target.z() - botPos.z());
        if (flat.lengthSqr() < 1.0e-6) return null;
        GameWorld w = world();
        boolean ceiling = w.hasCeiling();
        Vec3 dir = flat.normalize();
        // Worlds with a ceiling search near the bot's level instead of the surface.
        ColumnSearch ground = (x, z) -> {
            Pos c = ceiling ? groundNearY(x, z, botPos.y()) : groundInColumn(x, z);
            // Candidates more than MAX_DISTANCE (Manhattan) from the bot are rejected.
            return c != null && botPos.manhattan(c) <= MAX_DISTANCE ? c : null;
        };
        Pos water = null;
        boolean lava = false;
        int lastLength = -1;
        for (int length : STEP_LENGTHS) {
            // The step length is capped at the horizontal distance, and equal lengths are tried
            // only once. With a target 30 blocks away, the lengths 96, 64 and 40 all collapse to
            // 30, then 20 is tried.
            int d = (int) Math.min(length, flat.length());
            if (d == lastLength) continue;
            lastLength = d;
            for (int baseAngle : STEP_ANGLES) {
                // Only the first candidate, the full-length straight step, counts as straight. It
                // is the only one allowed to return an unverified point in an unloaded chunk or to
                // start a boat crossing.
                boolean straight = length == FAR_STEP && baseAngle == 0;
                // Once the straight step failed, reuse a kept step while it is still good.
                if (!straight && keptStepStillGood(botPos, target)) {
                    stepNote = keptStepNote;
                    return keptStep;
                }
                // stepSide mirrors every angle, so the side that last produced a kept step is
                // tried first on later searches.
                int angle = baseAngle * stepSide;
                Vec3 step = dir.rotateY(Math.toRadians(angle)).scale(d);
                int x = botPos.x() + (int) Math.round(step.x());
                int z = botPos.z() + (int) Math.round(step.z());
                // An unloaded straight step returns a point at the bot's own height without any
                // standability check. Unloaded side steps are skipped.
                if (!w.isChunkLoaded(x >> 4, z >> 4)) {
                    if (straight) {
                        keptStep = null;
                        return new Pos(x, botPos.y(), z);
                    }
                    continue;
                }
                Pos rough = new Pos(x, ceiling ? botPos.y() : WorldUtil.surfaceYNoLeaves(w, x, z), z);
                Pos found = closestStandableNear(rough, botPos, STEP_RADIUS, ground);
                if (found != null) {
                    if (straight) {
                        keptStep = null;
                    } else {
                        stepNote = "(" + d + (angle == 0 ? "" : " " + angle + "\u00b0") + ")";
                        keep(found, target, angle);
                    }
                    return found;
                }
                if (!ceiling) {
                    Pos top = rough.below();
                    lava |= WorldUtil.isLava(w, top);
                    boolean surfaceWater = WorldUtil.isWater(w, top) && !WorldUtil.hasFluid(w, rough)
                            && botPos.manhattan(top) <= MAX_DISTANCE;
                    // A boat crossing is chosen only on the straight step and only when boats are
                    // allowed. Otherwise the first surface water seen is kept as the last resort.
                    if (surfaceWater && straight && boatsAllowed()) {
                        keptStep = null;
                        stepNote = "(boat)";
                        return top;
                    }
                    if (water == null && surfaceWater) water = top;
                }
            }
        }
        if (water != null) {
            stepNote = "(water)";
            keep(water, target, 0);
            return water;
        }
        keptStep = null;
        stepNote = lava ? "(lava)" : "(no floor)";
        return null;
    }

    private void keep(Pos step, Pos target, int angle) {
        keptStep = step;
        keptStepTarget = target;
        keptStepNote = stepNote;
        // Straight steps leave the preferred side unchanged.
        if (angle != 0) stepSide = angle > 0 ? 1 : -1;
    }

    /**
     * Whether the kept step still makes sense: the target has barely moved, the
     * bot is not there yet, the step still gains ground and is still standable or water.
     */
    private boolean keptStepStillGood(Pos botPos, Pos target) {
        if (keptStep == null || keptStepTarget == null) return false;
        if (keptStepTarget.manhattan(target) > STEP_KEEP_TARGET_MOVE) return false;
        if (botPos.manhattan(keptStep) > MAX_DISTANCE) return false;
        double botToStep = Math.hypot(keptStep.x() - botPos.x(), keptStep.z() - botPos.z());
        double stepToTarget = Math.hypot(target.x() - keptStep.x(), target.z() - keptStep.z());
        double botToTarget = Math.hypot(target.x() - botPos.x(), target.z() - botPos.z());
        // The kept step is dropped once the bot is within 4 blocks of it, or once it no longer
        // brings the bot at least 4 blocks closer. For example, with the target 100 blocks from
        // the bot, the step must lie no more than 96 blocks from the target.
        if (botToStep < STEP_KEEP || stepToTarget > botToTarget - STEP_KEEP) return false;
        GameWorld w = world();
        return WorldUtil.isLoaded(w, keptStep)
                && (WorldUtil.isWater(w, keptStep) || isStandableApproach(keptStep, false));
    }

    /** Highest standable spot near the surface of a column, not on leaves. */
    private Pos groundInColumn(int x, int z) {
        GameWorld w = world();
        if (!w.isChunkLoaded(x >> 4, z >> 4)) return null;
        int surface = WorldUtil.surfaceYNoLeaves(w, x, z);
        // The column is searched from 4 above the surface down to 8 below it, within the world's
        // height limits.
        int top = Math.min(w.maxHeight() - 2, surface + 4);
        int bottom = Math.max(w.minHeight() + 1, surface - 8);
        for (int y = top; y >= bottom; y--) {
            Pos feet = new Pos(x, y, z);
            if (isStandableApproach(feet, false)
                    && !w.block(feet.below()).type().is(BlockTrait.LEAVES)) {
                return feet;
            }
        }
        return null;
    }

    /** Standable spot in a column closest to refY, within CEILING_BAND above or below. */
    private Pos groundNearY(int x, int z, int refY) {
        GameWorld w = world();
        if (!w.isChunkLoaded(x >> 4, z >> 4)) return null;
        int low = Math.max(w.minHeight() + 1, refY - CEILING_BAND);
        // In worlds with a ceiling, the search stays below the logical height so it never lands on
        // the roof.
        int high = Math.min(w.logicalHeight() - 1, refY + CEILING_BAND);
        for (int i = 0; i <= 2 * CEILING_BAND; i++) {
            // The probe order is refY, +1, -1, +2, -2 and so on out to plus or minus CEILING_BAND.
            // The nearest level wins, and on a tie the level above wins. Levels outside [low,
            // high] are skipped, not clamped.
            int y = refY + ((i + 1) >> 1) * ((i & 1) == 1 ? 1 : -1);
            if (y < low || y > high) continue;
            Pos feet = new Pos(x, y, z);
            if (isStandableApproach(feet, false)) return feet;
        }
        return null;
    }

    @FunctionalInterface
    private interface ColumnSearch {
        Pos find(int x, int z);
    }

    /**
     * Best standable spot in rings around the target, scored mostly by horizontal
     * distance to the target, then by distance to the bot and height difference.
     */
    private Pos closestStandableNear(Pos target, Pos botPos, int radius, ColumnSearch column) {
        Pos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    Pos c = column.find(target.x() + dx, target.z() + dz);
                    if (c == null) continue;
                    double tdx = c.x() - target.x();
                    double tdz = c.z() - target.z();
                    // The horizontal offset from the target dominates. For example, a spot 1 block
                    // off, 10 blocks from the bot and 2 blocks lower scores 8 + 5 + 0.5 = 13.5. A
                    // spot 2 blocks off at the same height scores at least 32.
                    double score = (tdx * tdx + tdz * tdz) * 8.0
                            + c.distSqr(botPos) * 0.05
                            + Math.abs(c.y() - target.y()) * 0.25;
                    if (score < bestScore) {
                        bestScore = score;
                        best = c;
                    }
                }
            }
            // The search stops at the first ring of radius 2 or more that has a candidate. Rings 0
            // to 2 are therefore always compared before returning. A hit only in ring 0 or 1 does
            // not end the search early.
            if (best != null && r >= 2) return best;
        }
        return best;
    }

    /**
     * Highest standable spot in a column up to targetY. With avoidElevated, the
     * search starts no higher than just above natural ground.
     */
    private Pos standableInColumn(int x, int z, int targetY, boolean avoidElevated) {
        GameWorld w = world();
        if (!w.isChunkLoaded(x >> 4, z >> 4)) return null;
        int surface = WorldUtil.surfaceYNoLeaves(w, x, z);
        // The search starts at the target's height when that is above surface+4, but never above
        // maxHeight - 2.
        int top = Math.min(w.maxHeight() - 2, Math.max(targetY, surface + 4));
        int bottom = Math.max(w.minHeight() + 1, surface - 8);
        // This caps the search at 4 blocks above natural ground, so placed towers are not chosen
        // as approach spots.
        if (avoidElevated) top = Math.min(top, naturalColumnTopY(x, z, targetY) + 4);
        for (int y = top; y >= bottom; y--) {
            Pos feet = new Pos(x, y, z);
            if (isStandableApproach(feet, avoidElevated)) return feet;
        }
        return null;
    }

    /**
     * Feet level on top of the highest block at or below targetY that does not
     * float over a large air gap.
     */
    private int naturalColumnTopY(int x, int z, int targetY) {
        GameWorld w = world();
        for (int y = Math.min(targetY, w.maxHeight() - 2); y >= w.minHeight(); y--) {
            Pos p = new Pos(x, y, z);
            var b = w.block(p);
            if (b.type().is(BlockTrait.AIR) || b.isReplaceable()) continue;
            // Fluid, or a block without a large air gap under it, counts as natural ground.
            if (WorldUtil.hasFluid(w, p) || !hasLargeAirGapBelow(w, p)) return y + 1;
        }
        return WorldUtil.surfaceYNoLeaves(w, x, z);
    }

    /**
     * Feet and head free of collision and fluid, floor solid. With avoidElevated,
     * the floor must also be neither player-placed nor over a large air gap.
     */
    private boolean isStandableApproach(Pos feet, boolean avoidElevated) {
        GameWorld w = world();
        boolean clearFeet = !WorldUtil.hasCollision(w, feet) && !WorldUtil.hasFluid(w, feet);
        boolean clearHead = !WorldUtil.hasCollision(w, feet.above()) && !WorldUtil.hasFluid(w, feet.above());
        Pos floor = feet.below();
        var fb = w.block(floor);
        boolean safeFloor = !fb.type().is(BlockTrait.AIR) && !WorldUtil.hasFluid(w, floor)
                && (fb.type().is(BlockTrait.SOLID) || WorldUtil.isSturdyTop(w, floor));
        if (!clearFeet || !clearHead || !safeFloor) return false;
        return !avoidElevated || (!isPlayerPlaced(floor) && !hasLargeAirGapBelow(w, floor));
    }

    private boolean isPlayerPlaced(Pos p) {
        return bot.manager().blockTracker().isPlayerPlaced(world(), p);
    }

    /** Target on about the bot's level and close by. */
    private static boolean sameLevelNearby(Pos botPos, Pos target) {
        return Math.abs(botPos.y() - target.y()) <= SAME_LEVEL_DY
                && Math.hypot(botPos.x() - target.x(), botPos.z() - target.z()) <= SAME_LEVEL_RADIUS;
    }

    /**
     * Whether the target stands high above the surface, over a large air gap, or
     * on player-placed blocks well above natural ground. Never near water.
     */
    private boolean isTargetAirborneOrSkybasing(GameWorld w, Pos target) {
        // Any water in a 5x5 area from 2 above to 6 below rules out skybasing.
        if (hasNearbyWater(w, target)) return false;
        if (!w.isChunkLoaded(target.x() >> 4, target.z() >> 4)) return false;
        // Three or more blocks above the surface counts as skybasing.
        if (target.y() - WorldUtil.surfaceY(w, target.x(), target.z()) >= SKYBASE_MIN_ELEVATION) return true;
        Pos support = firstSupportBelow(w, target);
        if (support != null) {
            if (hasLargeAirGapBelow(w, support)) return true;
            if (isPlayerPlaced(support)) {
                Pos natural = firstNaturalSupportBelow(w, support);
                // Player-placed support counts as skybasing when no natural block lies below
                // within the scan range, or when the support is 3 or more blocks above it.
                return natural == null || support.y() - natural.y() >= 3;
            }
        }
        // Skip player-placed blocks down to the first natural one.
        for (int i = 1; i <= LANDING_SCAN; i++) {
            Pos p = target.below(i);
            // Reaching below the world floor with only air or placed blocks counts as airborne.
            if (p.y() < w.minHeight()) return true;
            var b = w.block(p);
            boolean empty = b.type().is(BlockTrait.AIR) || (b.isReplaceable() && !WorldUtil.hasFluid(w, p));
            if (!empty && !isPlayerPlaced(p)) {
                // Here the target must be more than 3 blocks above the first natural block, which
                // is stricter than the surface check above.
                return target.y() - p.y() > SKYBASE_MIN_ELEVATION;
            }
        }
        return true;
    }

    private Pos firstNaturalSupportBelow(GameWorld w, Pos start) {
        for (int i = 1; i <= LANDING_SCAN; i++) {
            Pos p = start.below(i);
            if (p.y() < w.minHeight()) return null;
            var b = w.block(p);
            boolean empty = b.type().is(BlockTrait.AIR) || (b.isReplaceable() && !WorldUtil.hasFluid(w, p));
            if (!empty && !isPlayerPlaced(p)) return p;
        }
        return null;
    }

    private static Pos firstSupportBelow(GameWorld w, Pos target) {
        for (int y = target.y() - 1; y >= Math.max(w.minHeight(), target.y() - 8); y--) {
            Pos p = new Pos(target.x(), y, target.z());
            var b = w.block(p);
            // Fluid counts as support even though it is replaceable.
            if (!b.type().is(BlockTrait.AIR) && (!b.isReplaceable() || WorldUtil.hasFluid(w, p))) {
                return p;
            }
        }
        return null;
    }

    private static boolean hasLargeAirGapBelow(GameWorld w, Pos support) {
        int open = 0;
        for (int y = support.y() - 1; y >= Math.max(w.minHeight(), support.y() - 8); y--) {
            Pos p = new Pos(support.x(), y, support.z());
            if (WorldUtil.hasCollision(w, p) || WorldUtil.hasFluid(w, p)) return false;
            // Five open blocks within the 8 below count as a large gap. Any collision or fluid
            // first means there is no gap.
            if (++open >= 5) return true;
        }
        return false;
    }

    private static boolean hasNearbyWater(GameWorld w, Pos target) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 2; dy >= -6; dy--) {
                    if (WorldUtil.isWater(w, target.offset(dx, dy, dz))) return true;
                }
            }
        }
        return false;
    }

    /**
     * Adjust the target while boating or swimming: keep a boat on the surface,
     * head for a shore exit toward dry land, otherwise cruise under water or
     * surface for air.
     */
    private Vec3 resolveWaterAwareTarget(Vec3 finalTarget) {
        if (bot.vehicle() instanceof GameBoat) {
            waterMode = WaterMode.NONE;
            return boatSurfaceTarget(finalTarget);
        }
        if (!bot.isInWater() || bot.isInLava()) {
            waterMode = WaterMode.NONE;
            return finalTarget;
        }
        if (isDryLandTarget(finalTarget)) {
            waterMode = WaterMode.NONE;
            ShoreExit exit = shoreExitToward(finalTarget);
            if (exit == null) return finalTarget;
            Vec3 water = Vec3.bottomCenter(exit.water());
            // Within 1.5 blocks of the exit water, the goal switches to the land block beside it.
            boolean atExit = Math.hypot(water.x() - bot.pos().x(), water.z() - bot.pos().z()) < 1.5;
            return atExit ? Vec3.bottomCenter(exit.land()) : water;
        }
        if (!isTargetOffSolidGround(finalTarget)) {
            waterMode = WaterMode.NONE;
            return finalTarget;
        }

        // The two thresholds form a hysteresis. The bot ascends at 60 air or less and does not
        // cruise again until it has 220 or more, so it does not flip every tick near one
        // threshold.
        updateWaterMode();
        Pos goal;
        if (waterMode == WaterMode.ASCEND_FOR_AIR) {
            goal = breathingNode();
        } else {
            goal = cruiseNodeToward(finalTarget);
        }
        // Water goals use the block centre so the bot swims at mid-block.
        return goal == null ? finalTarget : Vec3.center(goal);
    }

    /** Nearest surface water block around the target. */
    private Vec3 boatSurfaceTarget(Vec3 finalTarget) {
        GameWorld w = world();
        Pos t = finalTarget.toPos();
        Pos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 2; dy >= -8; dy--) {
                    Pos p = t.offset(dx, dy, dz);
                    // Scanning goes from 2 above down to 8 below, and only the topmost
                    // surface-water block of each column is considered.
                    if (!WorldUtil.isWater(w, p) || WorldUtil.hasFluid(w, p.above())) continue;
                    double d = p.distSqr(t);
                    if (d < bestDist) {
                        bestDist = d;
                        best = p;
                    }
                    break; // top surface of this column
                }
            }
        }
        return best == null ? finalTarget : Vec3.bottomCenter(best);
    }

    private boolean isDryLandTarget(Vec3 finalTarget) {
        GameWorld w = world();
        Pos feet = finalTarget.toPos();
        if (WorldUtil.isWater(w, feet) || WorldUtil.isWater(w, feet.below())) return false;
        var below = w.block(feet.below());
        return !below.type().is(BlockTrait.AIR) && !WorldUtil.hasFluid(w, feet.below())
                && below.type().is(BlockTrait.OCCLUDING);
    }

    private boolean isTargetOffSolidGround(Vec3 finalTarget) {
        GameWorld w = world();
        Pos below = finalTarget.toPos().below();
        var b = w.block(below);
        return b.type().is(BlockTrait.AIR) || WorldUtil.hasFluid(w, below)
                || !b.type().is(BlockTrait.OCCLUDING);
    }

    private void updateWaterMode() {
        // Without an entity, air counts as full (300).
        int air = bot.entity() == null ? 300 : bot.entity().remainingAir();
        if (waterMode == WaterMode.ASCEND_FOR_AIR) {
            if (air >= WATER_RESUME_AIR) waterMode = WaterMode.CRUISE;
        } else {
            waterMode = air <= WATER_ASCEND_AIR ? WaterMode.ASCEND_FOR_AIR : WaterMode.CRUISE;
        }
    }

    /**
     * Best surface water block to leave the water from, with the standable land
     * block beside it, scored by swim distance, distance to the target and heading.
     */
    private ShoreExit shoreExitToward(Vec3 finalTarget) {
        GameWorld w = world();
        Pos botPos = bot.blockPos();
        Pos targetPos = finalTarget.toPos();
        Vec3 toward = finalTarget.subtract(bot.pos()).horizontal();
        toward = toward.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : toward.normalize();
        ShoreExit best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    Pos water = botPos.offset(dx, dy, dz);
                    if (!WorldUtil.isWater(w, water) || WorldUtil.hasFluid(w, water.above())) continue;
                    for (Face face : Face.HORIZONTALS) {
                        Pos landFeet = water.relative(face);
                        Pos landBelow = landFeet.below();
                        var lb = w.block(landBelow);
                        if (lb.type().is(BlockTrait.AIR) || WorldUtil.hasFluid(w, landBelow)
                                || !(lb.type().is(BlockTrait.SOLID) || WorldUtil.isSturdyTop(w, landBelow))
                                || WorldUtil.hasCollision(w, landFeet) || WorldUtil.hasCollision(w, landFeet.above())
                                || WorldUtil.hasFluid(w, landFeet) || WorldUtil.hasFluid(w, landFeet.above())) {
                            continue;
                        }
                        Vec3 edge = new Vec3(face.modX(), 0.0, face.modZ());
                        // The alignment term is 0 when the exit faces the target and 1 when it
                        // faces sideways or away, adding up to 4 points.
                        double align = 1.0 - Math.max(0.0, edge.normalize().dot(toward));
                        // Swim distance is weighted three times as heavily as the distance from
                        // land to target. For example, an exit 2 blocks away whose land is 10 from
                        // the target scores 6 + 10 = 16 before the height and alignment terms.
                        double score = Math.sqrt(water.distSqr(botPos)) * SWIM_EXIT_WEIGHT
                                + Math.sqrt(landFeet.distSqr(targetPos))
                                + Math.abs(water.y() - botPos.y()) * 2.0
                                + align * 4.0;
                        if (score < bestScore) {
                            bestScore = score;
                            best = new ShoreExit(water, landFeet);
                        }
                    }
                }
            }
        }
        return best;
    }

    private Pos cruiseNodeToward(Vec3 finalTarget) {
        GameWorld w = world();
        Pos botPos = bot.blockPos();
        Pos target = finalTarget.toPos();
        Pos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                int x = botPos.x() + dx;
                int z = botPos.z() + dz;
                int y = botPos.y();
                // Only columns with water within one block of the bot's level are considered.
                if (!WorldUtil.isWater(w, new Pos(x, y, z))
                        && !WorldUtil.isWater(w, new Pos(x, y - 1, z))
                        && !WorldUtil.isWater(w, new Pos(x, y + 1, z))) {
                    continue;
                }

                int surface = y;
                while (surface < w.maxHeight() - 1 && WorldUtil.isWater(w, new Pos(x, surface + 1, z))) surface++;
                // The preferred swim level is two blocks under the surface, falling back to one
                // block under. The column is skipped if neither level has water at both feet and
                // head.
                Pos c = new Pos(x, surface - 2, z);
                if (!canOccupyWater(c)) {
                    c = new Pos(x, surface - 1, z);
                    if (!canOccupyWater(c)) continue;
                }
                double score = c.distSqr(target) + c.distSqr(botPos) * 0.15;
                if (score < bestScore) {
                    bestScore = score;
                    best = c;
                }
            }
        }
        return best;
    }

    private boolean canOccupyWater(Pos feet) {
        return WorldUtil.isWater(world(), feet) && WorldUtil.isWater(world(), feet.above());
    }

    /** Nearest water block with air above it. */
    private Pos breathingNode() {
        GameWorld w = world();
        Pos botPos = bot.blockPos();
        Pos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                // The scan reaches further up than down, since air is usually above.
                for (int dy = -2; dy <= 10; dy++) {
                    Pos water = botPos.offset(dx, dy, dz);
                    if (!WorldUtil.isWater(w, water)) continue;
                    Pos air = water.above();
                    if (!w.block(air).type().is(BlockTrait.AIR) || WorldUtil.hasFluid(w, air)) continue;
                    double score = water.distSqr(botPos);
                    if (score < bestScore) {
                        bestScore = score;
                        best = water;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Position paths start from: the boat's water block, the horse's position,
     * or the landing spot below a falling bot.
     */
    private Pos anchorPos() {
        GameEntity v = bot.vehicle();
        if (v instanceof GameBoat boat) {
            Pos p = boat.blockPos();
            if (WorldUtil.isWater(world(), p)) return p;
            // A boat can sit in the block above the water it floats on.
            return WorldUtil.isWater(world(), p.below()) ? p.below() : p;
        }
        if (v instanceof GameHorse horse) {
            return horse.blockPos();
        }
        Pos p = bot.blockPos();
        BotBody e = bot.entity();
        if (e == null || bot.onGround() || bot.isInWater() || bot.isInLava()
                || e.isClimbing() || e.isGliding()) return p;
        // Falling: plan from where the bot will land.
        GameWorld w = world();
        // The scan stops at the first fluid or at a block with collision under the feet, at most
        // LANDING_SCAN blocks down and never below the world floor.
        for (int i = 0; i < LANDING_SCAN && p.y() - i > w.minHeight(); i++) {
            Pos feet = p.below(i);
            if (WorldUtil.hasFluid(w, feet) || WorldUtil.collides(w, feet.below())) return feet;
        }
        return p;
    }

    // --- Debug path -----------------------------------------------------

    private void updateDebug() {
        if (!bot.settings().debugPaths.on()) {
            clearDebug();
            return;
        }
        if (current == null) {
            bot.manager().plugin().debugRenderer()
                    .update(bot, Collections.emptyList(), 0, Set.of(), Set.of());
            return;
        }
        bot.manager().plugin().debugRenderer()
                .update(bot, current.path(), pathIndex, current.toMine(), current.toPlace());
    }

    private void clearDebug() {
        bot.manager().plugin().debugRenderer().clear(bot.id());
    }

    private void emitResolveDebug(Pos botPos, Pos real, Pos resolved, boolean allowPlacement) {
        if (!bot.settings().debugPaths.on()) return;
        GamePlayer p = bot.target();
        if (p == null || !p.hasPermission("ixvador.admin")) return;
        int now = Platform.server().currentTick();
        // Sent at most once every 6 ticks.
        if (now - lastResolveDebugTick < 6) return;
        lastResolveDebugTick = now;
        int horizontal = (int) Math.round(Math.hypot(real.x() - botPos.x(), real.z() - botPos.z()));
        int range = resolved == null ? -1 : botPos.manhattan(resolved);
        String label = resolved == null ? "null" : resolved.x() + "," + resolved.y() + "," + resolved.z();
        p.sendActionBar(Component.text(String.format("[A*] mode:%s | place:%s | dist:%d | range:%d | node:%s",
                lastResolveMode, allowPlacement ? "YES" : "NO", horizontal, range, label)));
    }
}
