/*
 * Runs a game bot's boat use: placing a boat on nearby water and riding it, chasing targets across
 * water, joining a target player's boat as a passenger, and carrying out water crossings requested
 * through requestCrossing. handle() is the per-tick entry point and picks one branch: an active
 * crossing, riding the bot's own boat, riding someone else's boat, or walking back to, boarding or
 * placing a boat. Steering follows an A* path over surface-water blocks, which is cached and
 * recomputed when its endpoints drift or a countdown runs out. Riding state persists between
 * ticks: the bot's own boat UUID, assault state, the passenger host and the crossing request.
 * tickCooldowns() decrements the cooldowns and forgets a boat that no longer exists, and cleanup()
 * breaks the boat and resets the riding state.
 */
package dev.ixvador.bot.mobility;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.ai.Navigator;
import dev.ixvador.bot.perception.Knowledge;
import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GameBoat;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Items;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.Platform;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

/** Boat usage for water crossings and for chasing targets over water. */
public final class BoatRoutine {

    /**
     * Squared so it can be compared with distanceToSqr directly: a 40-block radius becomes 1600.
     */
    private static final double SEARCH_RADIUS_SQ = 40.0 * 40.0;

    /** Ticks a crossing request stays valid before the bot has boarded. */
    private static final int CROSSING_REQUEST_TTL = 5;
    /** How long boat crossings stay blocked for the navigator after one fails. */
    private static final int CROSSING_FAIL_BLOCK_TICKS = 600;
    /** Extra path cost for surface water next to land. */
    private static final double SHORE_PENALTY = 3.0;
    /**
     * Four horizontal neighbor offsets, used by touchesShore.
     */
    private static final int[][] CARDINALS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private final Bot bot;

    /**
     * UUID of the boat this bot placed. It is kept while the bot has stepped out to fight, so
     * tryReenterParkedBoat can find the boat again. Resolve it through riderBoatEntity.
     */
    private UUID riderBoat;
    /** Set while attacking a boating player after leaving our own boat. */
    private boolean assaultActive;
    /**
     * Must match the current boating player's UUID; otherwise handle clears the assault.
     */
    private UUID assaultTarget;
    /**
     * Ticks before another boat may be placed. placeAndBoard sets it to 8, and park and re-entry
     * raise it to at least 6.
     */
    private int actionCooldown;
    /**
     * Raised to at least 12 by forceDismount. While positive, it blocks passenger boarding,
     * re-entry and placement in handle, and placement during a crossing.
     */
    private int reboardCooldown;
    /**
     * Consecutive ticks the boat was pushed forward while its horizontal speed stayed under 0.03.
     * Both riding paths treat 40 as stuck.
     */
    private int noMoveTicks;

    /**
     * Accumulated turn in degrees per tick. Steering adds or subtracts 1 and then decays it by a
     * factor of 0.9.
     */
    private float deltaRotation;
    /**
     * Cached surface path. surfaceIndex is the next waypoint to reach, surfaceRecalc counts ticks
     * until a forced recompute, and surfaceStart and surfaceGoal are the endpoints the path was
     * built for.
     */
    private List<Pos> surfacePath = Collections.emptyList();
    private int surfaceIndex;
    private int surfaceRecalc;
    private Pos surfaceStart;
    private Pos surfaceGoal;

    /**
     * A non-null crossingGoal is what marks a crossing as active. clearCrossing nulls it together
     * with the follow fields.
     */
    private Pos crossingGoal;
    private GameLiving crossingFollow;
    private UUID crossingPlayer;
    private Vec3 crossingPoint;
    /**
     * Server tick of the latest request. A boat may be placed only within CROSSING_REQUEST_TTL
     * ticks of it.
     */
    private int crossingRequestTick;
    /**
     * Ticks spent riding during the current crossing, compared against crossingBudget to detect a
     * late crossing.
     */
    private int crossingTicks;
    private int crossingBudget;

    public BoatRoutine(Bot bot) {
        this.bot = bot;
    }

    /**
     * Starts a crossing, or refreshes the one in progress, toward goal while following either a
     * living target or a fixed point. It does nothing when boats are disabled.
     */
    public void requestCrossing(Pos goal, GameLiving follow, Vec3 point) {
        if (!bot.settings().allowBoat.on()) return;
        // A fresh crossing gets a freshly scaled budget; repeat refreshes keep
        // the clock running so a failing crossing cannot request forever.
        if (crossingGoal == null) {
            crossingTicks = 0;
            crossingBudget = budgetFor(bot.pos(), goal);
        }
        crossingGoal = goal;
        // At most one of crossingPlayer and crossingFollow is set. Players are re-resolved by UUID
        // each tick, while other living targets are kept by reference.
        crossingPlayer = follow instanceof GamePlayer p ? p.uuid() : null;
        crossingFollow = follow instanceof GamePlayer ? null : follow;
        crossingPoint = point;
        // Stamping the tick keeps the request alive. handleCrossing drops an unboarded crossing
        // once this stamp is older than the TTL.
        crossingRequestTick = Platform.server().currentTick();
    }

    public boolean isCrossing() {
        return crossingGoal != null;
    }

    /** Crossing clock limit: ticks already spent, a flat allowance, and time
     *  scaled by the distance to the goal. */
    private int budgetFor(Vec3 from, Pos goal) {
        // Example: with 50 ticks already spent and 30 blocks to go, the budget is 50 + 200 + 180 =
        // 430. Because spent ticks are included, rescaling after a goal change does not give back
        // time already used.
        return crossingTicks + 200
                + (int) (from.distanceTo(Vec3.bottomCenter(goal)) * 6.0);
    }

    public void tickCooldowns() {
        if (actionCooldown > 0) actionCooldown--;
        if (reboardCooldown > 0) reboardCooldown--;

        // The boat lookup is throttled through bot.tickDelay(20), while the cooldowns count down
        // on every call.
        if (riderBoat != null && bot.tickDelay(20)) {
            if (!(Platform.server().entity(riderBoat) instanceof GameBoat b) || !b.isValid()) {
                riderBoat = null;
                noMoveTicks = 0;
                clearAssault();
            }
        }
    }

    public boolean isRiderBoat(GameBoat b) {
        return riderBoat != null && riderBoat.equals(b.uuid());
    }

    /**
     * Returns null when no boat is tracked, or the tracked boat cannot be found or is invalid. It
     * does not clear riderBoat itself.
     */
    private GameBoat riderBoatEntity() {
        return riderBoat != null
                && Platform.server().entity(riderBoat) instanceof GameBoat b && b.isValid() ? b : null;
    }

    /**
     * Returns true when the routine acted this tick (steering, boarding, walking to the boat, or
     * staying aboard) and false when it leaves control to other behavior.
     */
    public boolean handle() {
        GameEntity vehicle = bot.vehicle();
        // Turning boats off while riding the bot's own boat breaks that boat; a foreign boat is
        // left alone.
        if (!bot.settings().allowBoat.on()) {
            if (vehicle instanceof GameBoat b && isRiderBoat(b)) {
                cleanup(true);
            }
            clearAssault();
            clearCrossing();
            return false;
        }

        GamePlayer boating = findNearbyBoatingPlayer();
        // A crossing overrides the ordinary behavior below, but an eligible
        // boating target takes precedence.
        if (crossingGoal != null) {
            if (boating == null) return handleCrossing(vehicle);
            clearCrossing();
        }
        GamePlayer chase = primaryChaseTarget();
        // From phase 6 the bot also chases over water, unless a vertical
        // chase should take over.
        boolean phase6WaterChase = bot.progression().phase() >= 6
                && chase != null && !isOutOfWater(chase);
        boolean deferToVertical = boating == null && chase != null
                && shouldDeferToVerticalChase(chase);
        // A nearby boating player is always preferred over the ordinary chase target.
        GamePlayer opsTarget = boating != null ? boating
                : (phase6WaterChase && !deferToVertical ? chase : null);

        // Only an assault on the current nearest boating player survives; any change of target
        // ends it.
        if (assaultActive && (boating == null || assaultTarget == null
                || !assaultTarget.equals(boating.uuid()))) {
            clearAssault();
        }

        // Riding someone else's boat and riding the bot's own boat follow separate rules.
        if (vehicle instanceof GameBoat mounted) {
            if (!isRiderBoat(mounted)) return handleForeignBoat(mounted, chase);
            return handleRiding(mounted, boating, chase, deferToVertical);
        }

        // The bot is not in any vehicle here, so it cannot be anyone's passenger.
        passengerHost = null;
        if (opsTarget == null) {
            clearAssault();
            return false;
        }

        // During an assault the bot fights on foot and walks back to its parked boat only once the
        // target is more than 7 blocks away.
        if (assaultActive && boating != null && assaultTarget != null
                && assaultTarget.equals(boating.uuid())) {
            return bot.distanceTo(boating) > 7.0 && tryReenterParkedBoat(boating);
        }

        if (reboardCooldown > 0) return false;

        // Joining the target's own boat is tried before re-entering or placing a boat.
        if (boating != null && boating.vehicle() instanceof GameBoat targetBoat
                && tryBoardAsPassenger(boating, targetBoat)) {
            return true;
        }

        if (tryReenterParkedBoat(opsTarget)) return true;

        if (actionCooldown > 0) return false;

        // Placing a new boat is the last resort and is gated by actionCooldown.
        Pos water = findBoatPlacementWater();
        return water != null && placeAndBoard(water);
    }

    /**
     * UUID of the player whose boat the bot rides as a passenger. It is set on boarding, or when
     * the chase target is first seen in the same boat. handleForeignBoat stays aboard only while
     * this player is among the passengers.
     */
    private UUID passengerHost;

    /**
     * Equips an oak boat in the main hand, spawns a boat at the top surface of the water block
     * facing the bot's yaw, records it as riderBoat and seats the bot. It returns false when the
     * world spawns no boat.
     */
    private boolean placeAndBoard(Pos water) {
        // Blocking is stopped before the hand item is replaced with the boat.
        if (bot.combat().isBlocking()) bot.combat().stopBlock();
        bot.setItem(EquipSlot.HAND, GameItem.of(Items.OAK_BOAT));
        bot.lookAt(Vec3.center(water));
        GameWorld w = bot.world();
        Place loc = new Place(w, water.x() + 0.5, water.y() + 1.0, water.z() + 0.5,
                bot.yaw(), 0.0f);
        if (w.spawnBoat(loc) instanceof GameBoat boat) {
            // The spawned boat is registered through mlg().trackSpawnedBoat, the same helper
            // cleanup later calls breakBoat on.
            bot.brain().mlg().trackSpawnedBoat(boat);
            riderBoat = boat.uuid();
            clearAssault();
            noMoveTicks = 0;
            actionCooldown = 8;
            bot.swing();
            boat.addPassenger(bot.entity());
            bot.motor().resetFallTracking();
            return true;
        }
        return false;
    }

    /**
     * Returns true while steering or holding position. The crossing ends when the follow target is
     * gone, the boat is within 4 blocks of the follow point, the boat is stuck or over budget, it
     * has run aground, or it has reached the goal next to land. Only stuck or late endings count
     * as failures.
     */
    private boolean handleCrossing(GameEntity vehicle) {
        // Player follow targets are looked up by UUID each tick.
        if (crossingPlayer != null) {
            GamePlayer p = Platform.server().player(crossingPlayer);
            // A dead or offline player leaves crossingPoint null, which makes followGone true
            // below.
            crossingPoint = p != null && !p.isDead() ? believedPosition(p) : null;
        }
        GameLiving follow = crossingFollow;
        Vec3 point = follow != null ? follow.position() : crossingPoint;
        // A target kept by reference is gone when dead or in another world; a point-based follow
        // is gone when no point is left.
        boolean followGone = follow != null
                ? (follow.isDead() || !follow.world().equals(bot.world()))
                : point == null;

        if (vehicle instanceof GameBoat mounted && isRiderBoat(mounted)) {
            crossingTicks++;
            // Periodically refresh the crossing goal from the navigator toward
            // the follow point; a changed goal rescales the budget.
            if (!followGone && bot.tickDelay(10)) {
                Navigator nav = bot.brain().navigator();
                nav.waypoint(point);
                Pos next = nav.boatCrossingGoal(true);
                if (next != null && !next.equals(crossingGoal)) {
                    crossingGoal = next;
                    crossingBudget = budgetFor(mounted.position(), next);
                }
            }
            Place bl = mounted.place();
            Vec3 goal = Vec3.bottomCenter(crossingGoal);
            // Arrival is judged horizontally only, within 2.5 blocks of the goal's bottom center.
            boolean arrived = Math.hypot(goal.x() - bl.x(), goal.z() - bl.z()) < 2.5;
            boolean close = !followGone && bl.pos().distanceTo(point) < 4.0;
            boolean stuck = noMoveTicks >= 40;
            boolean late = crossingTicks > crossingBudget;
            if (followGone || close || stuck || late || shouldDismountNearShore(mounted)
                    || (arrived && isBoatCloseToLand(mounted))) {
                finishCrossing(stuck || late);
                return false;
            }
            // Reached the goal but there is no land nearby: hold still until a refreshed goal or
            // another end condition.
            if (arrived) {
                deltaRotation = 0.0F;
                bot.motor().stopWalk();
                return true;
            }
            steerTowards(mounted, goal);
            return true;
        }

        // Not boarded yet: place a boat while the request is still recent.
        if (vehicle == null && !followGone
                && Platform.server().currentTick() - crossingRequestTick <= CROSSING_REQUEST_TTL) {
            if (actionCooldown <= 0 && reboardCooldown <= 0) {
                Pos water = findBoatPlacementWater();
                return water != null && placeAndBoard(water);
            }
            return false;
        }
        clearCrossing();
        return false;
    }

    /**
     * Breaks the boat, restores the hand item and resets the navigator. A failed crossing also
     * blocks boat crossings for 600 ticks, so the navigator does not immediately request another
     * one.
     */
    private void finishCrossing(boolean failed) {
        cleanup(true);
        bot.inventory().restorePreferredMainHand();
        clearCrossing();
        Navigator nav = bot.brain().navigator();
        if (failed) {
            nav.blockBoats(CROSSING_FAIL_BLOCK_TICKS);
        }
        nav.reset(); // rebuild from wherever we landed
    }

    private void clearCrossing() {
        crossingGoal = null;
        crossingFollow = null;
        crossingPlayer = null;
        crossingPoint = null;
    }

    /**
     * Handles sitting in a boat the bot did not place. If the bot holds the first passenger slot
     * it leaves at once. Otherwise it stays aboard, returning true, only while the host player is
     * a passenger, the chase target is alive, in this boat and not out of water.
     */
    private boolean handleForeignBoat(GameBoat mounted, GamePlayer chase) {
        if (mounted.passengers().indexOf(bot.entity()) == 0) {
            forceDismount(mounted);
            return false;
        }

        // The chase target is adopted as host only when no host is recorded yet.
        if (passengerHost == null && chase != null && chase.vehicle() == mounted) {
            passengerHost = chase.uuid();
        }
        boolean hostInBoat = passengerHost != null && mounted.passengers().stream()
                .anyMatch(e -> e.uuid().equals(passengerHost));

        if (!hostInBoat || chase == null || chase.isDead()
                || chase.vehicle() != mounted || isOutOfWater(chase)) {
            forceDismount(mounted);
            return false;
        }

        // Stay aboard while the host is still boating with us.
        return true;
    }

    /**
     * Checks run in priority order: leave for land or vertical pursuit, leave to strike a nearby
     * target on foot, assault a nearby boating player, leave when aground, then steer. Each
     * leaving branch breaks the boat and restores the hand item.
     */
    private boolean handleRiding(GameBoat mounted, GamePlayer boating, GamePlayer chase,
                                 boolean deferToVertical) {
        // Leaves when a vertical chase takes over, when the target is on land and no boating
        // player is around, or when the target is on land and the boat is near land.
        if (deferToVertical || (boating == null && chase != null && isOutOfWater(chase))
                || (chase != null && isOutOfWater(chase) && isBoatCloseToLand(mounted))) {
            cleanup(true);
            bot.inventory().restorePreferredMainHand();
            return false;
        }

        // A target on foot within 3 blocks of the boat is attacked directly, but only once the bot
        // is within 3.3 blocks of it.
        if (chase != null && !chase.isDead() && !(chase.vehicle() instanceof GameBoat)
                && mounted.place().distance(chase.place()) <= 3.0) {
            cleanup(true);
            bot.inventory().restorePreferredMainHand();
            if (bot.distanceTo(chase) <= 3.3) {
                bot.combat().attack(chase);
            }
            return false;
        }

        // Next to a boating player's boat, within 3.2 blocks, the bot first tries to join that
        // boat. Failing that, it parks its own boat, which stays tracked for re-entry, steps out
        // and attacks.
        if (boating != null && boating.vehicle() instanceof GameBoat targetBoat
                && mounted.place().distance(targetBoat.place()) <= 3.2) {
            if (tryBoardAsPassenger(boating, targetBoat)) return true;
            assaultActive = true;
            assaultTarget = boating.uuid();
            park(mounted, boating.position());
            if (bot.onGround()) bot.motor().jump();
            if (bot.distanceTo(boating) <= 3.3) {
                bot.combat().attack(boating);
            }
            return false;
        }

        // The boat has run aground next to land.
        if (shouldDismountNearShore(mounted)) {
            cleanup(true);
            bot.inventory().restorePreferredMainHand();
            return false;
        }

        // Steering target in order: the boating player's boat, or the player when not in one; then
        // the visible chase target; then the hunted player's believed position.
        Vec3 steer = null;
        if (boating != null) {
            steer = boating.vehicle() instanceof GameBoat tb ? tb.position()
                    : boating.position();
        }
        if (steer == null && chase != null && !chase.isDead()) {
            steer = chase.position();
        }
        // Without a visible target, steer toward where the hunted player is
        // believed to be.
        GamePlayer unseen = steer == null ? huntedTarget() : null;
        if (unseen != null) {
            steer = believedPosition(unseen);
            // Leave the boat when there is no belief or it has been reached.
            if (steer == null || Math.hypot(steer.x() - mounted.position().x(),
                    steer.z() - mounted.position().z()) < 4.0) {
                cleanup(true);
                bot.inventory().restorePreferredMainHand();
                return false;
            }
        }
        // Nothing to steer at: the boat idles and is kept.
        if (steer == null) {
            deltaRotation = 0.0F;
            clearSurfacePath();
            return true;
        }

        steerTowards(mounted, steer);

        // Only a boat that is both stuck and aground is abandoned; a stuck boat still on water
        // keeps trying.
        if (noMoveTicks >= 40 && shouldDismountNearShore(mounted)) {
            cleanup(true);
            bot.inventory().restorePreferredMainHand();
            return false;
        }
        return true;
    }

    /** Low-level boat steering toward a target along the surface-water path.
     *  Counts ticks where the boat tries to move forward but barely moves. */
    private void steerTowards(GameBoat boat, Vec3 chaseTarget) {
        // Follow the surface-water path rather than steering straight at the target.
        Vec3 nav = surfaceWaypoint(boat, chaseTarget);
        Place bl = boat.place();
        Vec3 to = new Vec3(nav.x() - bl.x(), 0.0, nav.z() - bl.z());
        // 0.09 is 0.3 squared, so within 0.3 blocks horizontally the boat stops pushing.
        if (to.lengthSqr() < 0.09) {
            deltaRotation = 0.0F;
            bot.motor().stopWalk();
            return;
        }

        bot.lookAt(nav.add(0.0, 1.0, 0.0));
        Vec3 desired = to.normalize();
        float desiredYaw = desired.yaw();
        // Example: a desired yaw of 30 against a boat yaw of 0 gives a delta of 30. That turns
        // right, 30 is within 70 so the boat also thrusts, and accel is 0.04. A delta of 100 gives
        // no forward thrust, only the 0.005 turn-in-place push.
        float yawDelta = Bot.wrapDegrees(desiredYaw - bl.yaw());
        float abs = Math.abs(yawDelta);
        boolean right = yawDelta > 4.0f;
        boolean left = yawDelta < -4.0f;
        boolean forward = abs <= 70.0f || abs > 125.0f;

        if (left) deltaRotation -= 1.0f;
        if (right) deltaRotation += 1.0f;

        float accel = 0.0f;
        // right and left cannot both hold, so this means a turn with no forward thrust.
        if (right != left && !forward) accel += 0.005f; // turn in place

        float yaw = bl.yaw() + deltaRotation;
        boat.setRotation(yaw, 0.0f);

        if (forward) accel += 0.04f;

        // Thrust uses (-sin, cos) of the yaw: yaw 0 pushes toward +z, and yaw 90 pushes toward -x.
        double rad = Math.toRadians(yaw);
        Vec3 prior = boat.velocity();
        Vec3 v = prior.add(-Math.sin(rad) * accel, 0.0, Math.cos(rad) * accel);
        boat.setVelocity(v);

        // While turning steadily one way, the value settles at 9 before the next +1, so the boat
        // turns about 10 degrees per tick.
        deltaRotation *= 0.9f;

        // Speed is taken from the velocity before this tick's push, so the stuck count reflects
        // real motion.
        double speed = Math.hypot(prior.x(), prior.z());
        noMoveTicks = forward && speed < 0.03 ? noMoveTicks + 1 : 0;

        bot.motor().stopWalk(); // we aren't walking, we're boating
    }

    /** The point the boat should steer toward. */
    private Vec3 surfaceWaypoint(GameBoat boat, Vec3 chaseTarget) {
        Pos start = nearestSurfaceWater(boat.blockPos(), 2, 3);
        Pos goal = nearestSurfaceWater(chaseTarget.toPos(), 3, 8);
        if (start == null || goal == null) {
            clearSurfacePath();
            return chaseTarget; // no surface water at one end: direct pursuit
        }

        // The 12-tick countdown advances only while both ends have surface water.
        if (surfaceRecalc > 0) surfaceRecalc--;
        boolean recalc = surfacePath.isEmpty()
                || surfaceIndex >= surfacePath.size()
                || surfaceRecalc <= 0
                || surfaceStart == null || surfaceGoal == null
                || start.manhattan(surfaceStart) > 3
                || goal.manhattan(surfaceGoal) > 3;
        if (recalc) {
            surfacePath = computeSurfacePath(start, goal);
            surfaceIndex = 0;
            surfaceStart = start;
            surfaceGoal = goal;
            surfaceRecalc = 12;
        }
        if (surfacePath.isEmpty()) {
            return Vec3.bottomCenter(goal); // no path found: steer at the goal directly
        }

        Place bl = boat.place();
        while (surfaceIndex < surfacePath.size()) {
            Vec3 c = Vec3.bottomCenter(surfacePath.get(surfaceIndex));
            double dx = bl.x() - c.x();
            double dz = bl.z() - c.z();
            if (dx * dx + dz * dz > 1.8) return c;
            surfaceIndex++;
        }
        return Vec3.bottomCenter(goal);
    }

    /**
     * g is the cost from the start, f is g plus the heuristic, and parent links the node back for
     * reconstruction.
     */
    private record Node(Pos pos, double g, double f, Node parent) {
    }

    /** A* over surface-water positions; the shore penalty keeps paths away
     *  from banks. Falls back to the node closest to the goal. */
    private List<Pos> computeSurfacePath(Pos start, Pos goal) {
        // Ordered by f, so the lowest estimated total cost is expanded first.
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.f, b.f));
        Map<Long, Double> bestG = new HashMap<>();
        Map<Long, Boolean> shore = new HashMap<>();
        Set<Long> closed = new HashSet<>();
        Node startNode = new Node(start, 0.0, heuristic(start, goal), null);
        open.add(startNode);
        bestG.put(start.asLong(), 0.0);
        Node best = startNode;
        int explored = 0;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        // Capped at 2500 polls, stale duplicates included, to bound work on large or unreachable
        // water.
        while (!open.isEmpty() && explored < 2500) {
            Node cur = open.poll();
            explored++;
            // A position can be queued several times; only its first, cheapest poll is expanded.
            if (!closed.add(cur.pos.asLong())) continue;
            if (heuristic(cur.pos, goal) < heuristic(best.pos, goal)) best = cur;
            // The goal counts as reached within one block horizontally, whatever the height.
            if (Math.abs(cur.pos.x() - goal.x()) <= 1 && Math.abs(cur.pos.z() - goal.z()) <= 1) {
                return reconstruct(cur);
            }
            for (int[] d : dirs) {
                // A neighbor column qualifies if it has surface water within 3 levels of the
                // current node.
                Pos n = surfaceWaterInColumn(cur.pos.x() + d[0], cur.pos.z() + d[1], cur.pos.y(), 3);
                if (n == null) continue;
                // Example: a diagonal step up one level costs 1.414 + 0.2 = 1.614, or 4.614 when
                // the new cell touches the shore.
                double step = (d[0] != 0 && d[1] != 0 ? 1.414 : 1.0)
                        + Math.abs(n.y() - cur.pos.y()) * 0.2;
                if (touchesShore(n, shore)) step += SHORE_PENALTY;
                double ng = cur.g + step;
                Double known = bestG.get(n.asLong());
                if (known != null && known <= ng) continue;
                bestG.put(n.asLong(), ng);
                open.add(new Node(n, ng, ng + heuristic(n, goal), cur));
            }
        }
        // If no node got closer than the start, the empty list makes surfaceWaypoint steer
        // straight at the goal.
        return best == startNode ? Collections.emptyList() : reconstruct(best);
    }

    /** Whether a loaded cardinal neighbor is not water; cached per position. */
    private boolean touchesShore(Pos p, Map<Long, Boolean> cache) {
        Boolean known = cache.get(p.asLong());
        if (known != null) return known;
        GameWorld w = bot.world();
        boolean result = false;
        for (int[] d : CARDINALS) {
            Pos side = p.offset(d[0], 0, d[1]);
            if (WorldUtil.isLoaded(w, side) && !WorldUtil.isWater(w, side)) {
                result = true;
                break;
            }
        }
        cache.put(p.asLong(), result);
        return result;
    }

    /**
     * Walks the parent links back from tail; the reversed list starts at the start node.
     */
    private static List<Pos> reconstruct(Node tail) {
        List<Pos> out = new ArrayList<>();
        for (Node n = tail; n != null; n = n.parent) out.add(n.pos);
        Collections.reverse(out);
        return out;
    }

    /**
     * Horizontal straight-line distance plus 0.15 per level of height difference.
     */
    private static double heuristic(Pos a, Pos b) {
        double dx = a.x() - b.x();
        double dz = a.z() - b.z();
        return Math.sqrt(dx * dx + dz * dz) + Math.abs(a.y() - b.y()) * 0.15;
    }

    /** The surface-water block nearest a point. */
    private Pos nearestSurfaceWater(Pos center, int radius, int yRange) {
        Pos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                Pos found = surfaceWaterInColumn(center.x() + dx, center.z() + dz,
                        center.y(), yRange);
                if (found != null) {
                    double d = found.distSqr(center);
                    if (d < bestDist) {
                        bestDist = d;
                        best = found;
                    }
                }
            }
        }
        return best;
    }

    /** Surface water nearest {@code anchorY}, searching a vertical window. */
    private Pos surfaceWaterInColumn(int x, int z, int anchorY, int yRange) {
        GameWorld w = bot.world();
        if (!w.isChunkLoaded(x >> 4, z >> 4)) return null;
        Pos best = null;
        int bestDelta = Integer.MAX_VALUE;
        for (int dy = -yRange; dy <= yRange; dy++) {
            Pos p = new Pos(x, anchorY + dy, z);
            if (isSurfaceWater(w, p) && Math.abs(dy) < bestDelta) {
                bestDelta = Math.abs(dy);
                best = p;
            }
        }
        return best;
    }

    /**
     * Water whose block above is air or replaceable and holds no fluid.
     */
    private static boolean isSurfaceWater(GameWorld w, Pos p) {
        if (!WorldUtil.isWater(w, p) || WorldUtil.hasFluid(w, p.above())) return false;
        GameBlock above = w.block(p.above());
        return above.type().is(BlockTrait.AIR) || above.isReplaceable();
    }

    private void clearSurfacePath() {
        surfacePath = Collections.emptyList();
        surfaceIndex = 0;
        surfaceRecalc = 0;
        surfaceStart = null;
        surfaceGoal = null;
    }

    /** Joins the target player's boat as a passenger when it has room and is
     *  within reach. Returns whether the bot was seated. */
    private boolean tryBoardAsPassenger(GamePlayer target, GameBoat targetBoat) {
        if (!targetBoat.isValid() || target.vehicle() != targetBoat) return false;
        // Only boats with fewer than two passengers have room for the bot.
        if (targetBoat.passengers().size() >= 2) return false;
        if (bot.pos().distanceTo(targetBoat.position()) > 2.5) return false;

        bot.motor().stopWalk();
        bot.lookAt(targetBoat.position().add(0.0, 0.5, 0.0));
        boolean boarded = targetBoat.addPassenger(bot.entity());
        if (boarded) {
            // Recording the host lets handleForeignBoat keep the bot aboard on later ticks.
            passengerHost = target.uuid();
        }
        return boarded;
    }

    /**
     * Stops horizontal drift but keeps vertical velocity, then steps out facing the target. The
     * boat stays tracked as riderBoat.
     */
    private void park(GameBoat boat, Vec3 attackTarget) {
        boat.setVelocity(new Vec3(0.0, boat.velocity().y(), 0.0));
        bot.lookAt(attackTarget.add(0.0, 1.0, 0.0));
        boat.removePassenger(bot.entity());
        deltaRotation = 0.0f;
        actionCooldown = Math.max(actionCooldown, 6);
        clearSurfacePath();
        bot.motor().stopWalk();
    }

    /**
     * Returns true when the bot boarded its parked boat or walked toward it this tick. Returns
     * false with no target, no tracked boat, or while the target is closer than 7 blocks. A
     * vanished boat, or one occupied by others, is forgotten.
     */
    private boolean tryReenterParkedBoat(GamePlayer target) {
        if (target == null || riderBoat == null) return false;
        GameBoat parked = riderBoatEntity();
        if (parked == null) {
            riderBoat = null;
            clearSurfacePath();
            clearAssault();
            return false;
        }
        if (!parked.passengers().isEmpty() && !parked.passengers().contains(bot.entity())) {
            riderBoat = null;
            clearSurfacePath();
            clearAssault();
            return false;
        }

        if (bot.distanceTo(target) < 7.0) return false;

        // Boards within 2.8 blocks; otherwise it walks closer.
        if (bot.pos().distanceTo(parked.position()) <= 2.8) {
            bot.lookAt(parked.position().add(0.0, 0.5, 0.0));
            if (parked.addPassenger(bot.entity())) {
                clearAssault();
                actionCooldown = Math.max(actionCooldown, 6);
                return true;
            }
        }
        moveToward(parked.position());
        return true;
    }

    /**
     * When the path mode uses the planner, heads for the navigator's next waypoint; otherwise it
     * heads straight for the target. hasPath tells dumbStarMove which case applies.
     */
    private void moveToward(Vec3 target) {
        Navigator nav = bot.brain().navigator();
        boolean hasPath = false;
        Vec3 dest = target;
        if (bot.settings().pathMode.get().usesPlanner()) {
            // Let an ongoing parkour jump finish before asking for a new waypoint.
            if (nav.isParkouring()) {
                nav.executeParkourTick();
                return;
            }
            Vec3 wp = nav.waypoint(target);
            if (wp != null) {
                dest = wp;
                hasPath = true;
            }
        }
        bot.brain().dumbStarMove(dest, hasPath, primaryChaseTarget());
    }

    /**
     * The 12-tick reboard cooldown keeps the bot from joining a boat again right after leaving.
     */
    private void forceDismount(GameBoat foreign) {
        foreign.removePassenger(bot.entity());
        passengerHost = null;
        reboardCooldown = Math.max(reboardCooldown, 12);
        if (bot.onGround()) bot.motor().jump();
    }

    /**
     * Steps out of the tracked boat and, when breakBoat is set, breaks it through mlg().breakBoat.
     * Riding, assault, passenger and path state are reset even when the boat can no longer be
     * found.
     */
    private void cleanup(boolean breakBoat) {
        GameBoat tracked = riderBoatEntity();
        if (tracked != null) {
            if (tracked.passengers().contains(bot.entity())) {
                tracked.removePassenger(bot.entity());
            }
            if (breakBoat) {
                bot.motor().stopWalk();
                bot.lookAt(tracked.position());
                bot.swing();
                bot.swing();
                bot.brain().mlg().breakBoat(tracked);
            }
        }
        riderBoat = null;
        passengerHost = null;
        clearAssault();
        noMoveTicks = 0;
        deltaRotation = 0.0f;
        clearSurfacePath();
        bot.motor().setSprinting(false);
        bot.motor().stopWalk();
    }

    private void clearAssault() {
        assaultActive = false;
        assaultTarget = null;
    }

    /**
     * Nearest living, eligible and visible player in a boat within 40 blocks, or null.
     */
    private GamePlayer findNearbyBoatingPlayer() {
        GamePlayer best = null;
        double bestDist = Double.MAX_VALUE;
        for (GamePlayer p : bot.world().players()) {
            if (p.isDead()) continue;
            if (!(p.vehicle() instanceof GameBoat)) continue;
            if (!bot.manager().isEligibleTarget(p)) continue;
            if (!bot.perception().about(p).visible()) continue;
            double d = bot.pos().distanceToSqr(p.position());
            if (d <= SEARCH_RADIUS_SQ && d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    private GamePlayer primaryChaseTarget() {
        // Chase only while the target is visible.
        GamePlayer t = huntedTarget();
        return t != null && bot.perception().about(t).visible() ? t : null;
    }

    /** The hunted player, visible or not. */
    private GamePlayer huntedTarget() {
        // Falls back to fallbackTarget when the main target is missing or dead, and returns null
        // if that one is dead too.
        GamePlayer t = bot.target();
        if (t == null || t.isDead()) t = bot.fallbackTarget();
        return t != null && !t.isDead() ? t : null;
    }

    /** Where to steer after a target we can no longer see: its remembered
     *  position, else a point along the perception bearing, else nothing. */
    private Vec3 believedPosition(GamePlayer target) {
        Knowledge k = bot.perception().about(target);
        if (k.knowsPosition()) return k.pos();
        Vec3 bearing = bot.perception().bearing();
        return bearing != null && !bearing.equals(Vec3.ZERO)
                ? bot.pos().add(bearing.scale(24.0))
                : null;
    }

    // Leave the chase to towering when the target is out of water and well above.
    private boolean shouldDeferToVerticalChase(GamePlayer target) {
        if (!bot.settings().allowTowering.on() || !isOutOfWater(target)) return false;
        double yDiff = target.position().y() - bot.pos().y();
        // Requires a height difference of at least 3 blocks and the target within towering range.
        return yDiff >= 3.0 && bot.isWithinToweringRange(target, 3.0);
    }

    /**
     * A player in a boat never counts as out of water, and lava counts as not out of water.
     */
    static boolean isOutOfWater(GamePlayer p) {
        if (p.vehicle() instanceof GameBoat) return false;
        return !p.isInWater() && !p.isUnderWater() && !p.isInLava();
    }

    /**
     * Checks the 27 blocks around the bot and returns the closest valid placement spot. On a tie
     * the first checked wins, starting from the layer below.
     */
    private Pos findBoatPlacementWater() {
        Pos origin = bot.blockPos();
        Pos best = null;
        double bestDist = Double.MAX_VALUE;
        GameWorld w = bot.world();
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Pos c = origin.offset(dx, dy, dz);
                    if (!canPlaceBoat(w, c)) continue;
                    double d = c.distSqr(origin);
                    if (d < bestDist) {
                        bestDist = d;
                        best = c;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Besides an open source block here, at least 5 of the 25 cells in the surrounding 5x5 at this
     * level must be open sources, this cell included, so a pool of four blocks is rejected.
     */
    private static boolean canPlaceBoat(GameWorld w, Pos water) {
        if (!isWaterSource(w, water)) return false;
        GameBlock above = w.block(water.above());
        if (!above.type().is(BlockTrait.AIR) && !above.isReplaceable()) return false;
        return !WorldUtil.hasFluid(w, water.above())
                && countSurfaceWater(w, water, 2) >= 5;
    }

    private static boolean isWaterSource(GameWorld w, Pos p) {
        GameBlock b = w.block(p);
        return b.type() == Blocks.WATER && b.fluidLevel() == 0;
    }

    /**
     * Counts source blocks on the center's level with an open, fluid-free block above; radius 2
     * covers a 5x5 square.
     */
    static int countSurfaceWater(GameWorld w, Pos center, int radius) {
        int count = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                Pos water = new Pos(center.x() + dx, center.y(), center.z() + dz);
                if (!isWaterSource(w, water)) continue;
                GameBlock above = w.block(water.above());
                if ((above.type().is(BlockTrait.AIR) || above.isReplaceable())
                        && !WorldUtil.hasFluid(w, water.above())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * True only when neither the boat's block nor the one below is water and land lies within 2
     * blocks horizontally, from one level below to one level above.
     */
    private boolean shouldDismountNearShore(GameBoat boat) {
        GameWorld w = bot.world();
        Pos center = boat.blockPos();
        if (WorldUtil.isWater(w, center) || WorldUtil.isWater(w, center.below())) return false;
        return hasLandAround(w, center, 1);
    }

    /**
     * Same land test, but only from one level below up to the boat's own level.
     */
    private boolean isBoatCloseToLand(GameBoat boat) {
        return hasLandAround(bot.world(), boat.blockPos(), 0);
    }

    /**
     * A block counts as land when it is neither air nor fluid, and is solid or has a sturdy top.
     */
    private static boolean hasLandAround(GameWorld w, Pos center, int maxDy) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy <= maxDy; dy++) {
                    Pos p = center.offset(dx, dy, dz);
                    GameBlock b = w.block(p);
                    if (b.type().is(BlockTrait.AIR) || WorldUtil.hasFluid(w, p)) continue;
                    if (b.type().is(BlockTrait.SOLID) || WorldUtil.isSturdyTop(w, p)) return true;
                }
            }
        }
        return false;
    }
}
