/*
 * Decides each tick whether a chasing bot should pillar straight up, bridge across a gap toward
 * its goal, or speed-bridge over open air in the Nether, and drives the bot's look, sneak, walk
 * and block placement accordingly. handle() combines geometric checks (height difference,
 * horizontal distance, elevation angle, stair-like terrain, the navigator's path) with a random
 * tower assignment whose odds drop as more alive bots target the same player.
 * handleSpeedBridging() runs a separate four-step state machine. Both paths share bridgeTimer.
 * reset() and resetBridge() clear each path's state when it ends.
 */
package dev.ixvador.bot.ai;

import dev.ixvador.bot.Bot;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.Dimension;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Platform;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Towering and bridge-building decisions: the random pillar assignment by the number of bots chasing the same
 * target, unsupported-pursuit/stairs heuristics, and Nether speed bridging.
 */
final class Towering {
    /** Minimum height of the goal above the bot for an assigned pillar to keep climbing. */
    static final double KEEP_CLIMBING_MIN_HEIGHT = 1.5;

    private final Bot bot;

    /**
     * Result of the tower roll; a false value blocks building in handle() until reset() clears
     * assignmentChecked.
     */
    private boolean assignedToTower;
    /** Whether the tower assignment has already been rolled since the last reset. */
    private boolean assignmentChecked;
    /** 1 = bridge a gap under the bot, 0 = pillar underfoot. */
    private int bridgePhase;
    /**
     * Tick counter shared by the gap bridge in handle() and the speed-bridge steps; each path
     * zeroes it when its own count completes.
     */
    private int bridgeTimer;
    /**
     * Horizontal distance seen on the previous tick; MAX_VALUE means no sample yet, so the first
     * comparison uses the current distance and never reads as moving away.
     */
    private double lastProgressDist = Double.MAX_VALUE;
    /**
     * Tick of the last successful placement; -200 keeps now - lastPlaceTick above 30 for any tick
     * count of zero or more, so the moving-away abort cannot fire before a block is placed.
     */
    private int lastPlaceTick = -200;

    private boolean speedBridging;
    /** 0=back up,1=aim,2=place,3=move */
    private int speedStep;
    /**
     * Blocks placed in the current speed bridge; the move step stops bridging once 15 are down.
     */
    private int bridgedBlocks;
    /**
     * Gap block chosen in the aim step and used by the place step on the next call.
     */
    private Pos speedTarget;

    Towering(Bot bot) {
        this.bot = bot;
    }

    private GameWorld world() {
        return bot.world();
    }

    private boolean solid(Pos p) {
        return WorldUtil.isTrulySolid(world(), p);
    }

    /** True while this bot should keep placing blocks under itself to maintain height. */
    boolean keepsClimbingFor(GamePlayer sky, Vec3 goal) {
        // Only holds for a won assignment in pillar phase while the goal is still more than 1.5
        // blocks above the bot.
        return assignedToTower && bridgePhase == 0
                && goal.y() - bot.pos().y() > KEEP_CLIMBING_MIN_HEIGHT
                && bot.brain().keepsBuildingFor(sky);
    }

    boolean handle(GamePlayer sky, Vec3 goal, Navigator nav) {
        Vec3 p = bot.pos();
        Vec3 t = goal;
        double yDiff = t.y() - p.y();
        double horizontal = Math.hypot(t.x() - p.x(), t.z() - p.z());
        // Elevation angle of the goal in degrees; for example, 8 up over 4 across gives about 63.
        double lookAngle = Math.toDegrees(Math.atan2(yDiff, horizontal));
        boolean close = horizontal <= 3.0;
        boolean forcePillar = close && shouldForceCloseVerticalPillar(goal, yDiff);
        boolean towerCandidate = close && yDiff > 0;
        boolean keepClimbing = keepsClimbingFor(sky, goal);
        boolean shouldTower = forcePillar || keepClimbing
                || (towerCandidate && shouldUseTowering(goal, yDiff, lookAngle, nav));
        boolean needsBridge = shouldUseBridgeAssist(goal, yDiff, horizontal);
        // Returning false leaves movement to the caller; stale assignment state is cleared only
        // when something is set, so reset() does not un-sneak the bot on every idle tick.
        if (!bot.settings().allowTowering.on() || (!shouldTower && !needsBridge) || bot.isInWater() || bot.isInLava()) {
            // No pillar needed: drop stale assignment/phase state
            if (assignmentChecked || assignedToTower || bridgePhase != 0) {
                reset();
            }
            return false;
        }
        // A goal almost straight overhead skips the roll and always assigns the pillar, even if an
        // earlier roll was lost.
        if (forcePillar) {
            assignmentChecked = true;
            assignedToTower = true;
        } else if (!assignmentChecked) {
            assignmentChecked = true;
            assignedToTower = ThreadLocalRandom.current().nextDouble() < towerProbability(sky);
        }
        if (!assignedToTower) {
            // A lost roll is kept until reset
            if (!shouldTower && !needsBridge) {
                reset();
            }
            return false;
        }
        // Bridging takes priority: whenever a bridge is needed the bot walks out rather than
        // pillaring.
        bridgePhase = needsBridge ? 1 : 0;

        int now = Platform.server().currentTick();
        double prev = lastProgressDist == Double.MAX_VALUE ? horizontal : lastProgressDist;
        boolean movingAway = horizontal > prev + 0.4;
        // Gives up when the horizontal distance grew by more than 0.4 within 30 ticks of the last
        // placement, unless the bot is in a committed climb.
        if (!keepClimbing && now - lastPlaceTick <= 30 && movingAway) {
            reset();
            return false;
        }

        if (bridgePhase == 0) {
            Pos placePos = bot.blockPos();
            bot.setSneaking(true);
            bot.lookAt(Vec3.center(placePos));
            // Places only after the previous pillar block has resolved, the view is within 15
            // degrees of the feet block and the bot stands on ground; the jump lifts it so the
            // queued block can go into the cell it just left.
            if (!bot.hasPendingPillar() && bot.isLookingAtTarget(15f) && bot.onGround()) {
                bot.motor().jump();
                bot.queuePillarBlock(placePos, () -> {
                    lastPlaceTick = Platform.server().currentTick();
                    bot.setSneaking(false);
                    if (sky.isValid()) bot.lookAt(goal);
                });
            }
            bot.motor().stopWalk();
            lastProgressDist = horizontal;
            return true;
        }

        Vec3 dir = t.subtract(p).horizontal().normalize();
        bot.lookAt(t);
        // Probes the floor 1.2 blocks toward the goal; when it is missing, the bot sneaks, eases
        // back 0.3 and places cobblestone there on every third consecutive gap tick.
        Pos aheadBelow = p.add(dir.scale(1.2)).toPos().below();
        if (!solid(aheadBelow) && bot.onGround()) {
            bot.setSneaking(true);
            bot.motor().walk(dir.scale(-0.3));
            if (++bridgeTimer > 2) {
                if (WorldUtil.canBeReplaced(world(), aheadBelow) && bot.placeBlock(aheadBelow, Blocks.COBBLESTONE)) {
                    lastPlaceTick = now;
                    bot.brain().noteBuildBlockPlaced();
                }
                bridgeTimer = 0;
            }
        } else {
            bot.setSneaking(false);
            bot.motor().walk(dir.scale(0.5));
            bridgeTimer = 0;
        }

        lastProgressDist = horizontal;
        // Bridging ends within 4 blocks horizontally; since bridge assist needs more than 3, the
        // range 3 to 4 hands control back without another placement.
        if (horizontal < 4.0 || (!needsBridge && !shouldTower)) {
            reset();
            return false;
        }
        return true;
    }

    /**
     * Counts alive bots chasing this target, treating zero as one. Examples: 5 chasers give 0.5 -
     * 2 * 0.043 = 0.414, 10 give 0.199, 11 give 0.19875, 50 give 0.15, 60 give 0.14, and from 100
     * onward the floor of 0.1 applies.
     */
    private double towerProbability(GamePlayer target) {
        int n = 0;
        for (Bot other : bot.manager().aliveBots()) {
            if (target.uuid().equals(other.targetPlayerId())) n++;
        }
        n = Math.max(1, n);
        if (n == 1) return 1.0;
        if (n == 2) return 0.75;
        if (n == 3) return 0.5;
        if (n <= 10) {
            return 0.5 - ((n - 3) * 0.043);
        }
        if (n <= 50) {
            return 0.2 - ((n - 10) * 0.00125);
        }
        return Math.max(0.1, 0.15 - ((n - 50) * 0.001));
    }

    void reset() {
        assignedToTower = false;
        assignmentChecked = false;
        bridgePhase = 0;
        bridgeTimer = 0;
        lastProgressDist = Double.MAX_VALUE;
        lastPlaceTick = -200;
        bot.setSneaking(false);
    }

    private boolean shouldUseTowering(Vec3 target, double yDiff, double lookAngle, Navigator nav) {
        // Towering through this path needs at least 8 blocks of rise; under 12 blocks it also
        // needs an elevation angle of 20 degrees or more.
        if (yDiff < 8 || target.y() <= bot.pos().y() + KEEP_CLIMBING_MIN_HEIGHT) return false;
        if (lookAngle < 20 && yDiff < 12) return false;
        // A walkable staircase or an A* path that already climbs is preferred over building.
        if (hasStairLikeRouteAhead(target) || hasAStarAscendingRoute(target, nav)) return false;
        Pos front = bot.blockPos().relative(bot.facing());
        // A single step-up block in the facing direction can be climbed normally, so no pillar is
        // started.
        if (solid(front) && !solid(front.above())) return false;
        return isDirectChaseUnsupported(target) || isTargetOnIsolatedSupport(target) || yDiff >= 12;
    }

    /** A target almost directly above the bot forces a pillar. */
    private boolean shouldForceCloseVerticalPillar(Vec3 target, double yDiff) {
        if (yDiff < 3 || bot.isInWater() || bot.isInLava() || bot.isRiding()) return false;
        Vec3 p = bot.pos();
        return Math.abs(target.x() - p.x()) <= 0.6 && Math.abs(target.z() - p.z()) <= 0.6;
    }

    private boolean shouldUseBridgeAssist(Vec3 target, double yDiff, double horizontal) {
        // Bridging applies only when the goal is between 2 below and 6 above and more than 3
        // blocks away horizontally.
        if (yDiff < -2 || yDiff > 6) return false;
        if (horizontal <= 3.0) return false;
        if (hasStairLikeRouteAhead(target)) return false;
        // Continue an active bridge, or start one over an unsupported gap or wall ahead
        return bridgePhase == 1 || isDirectChaseUnsupported(target);
    }

    /**
     * Walks eight one-block samples toward the target, following reachable feet heights; the route
     * counts as stairs only if every sample is standable and the total rise is at least two, for
     * example feet heights 64, 65, 65, 66 from a start at 64.
     */
    private boolean hasStairLikeRouteAhead(Vec3 target) {
        Vec3 flat = target.subtract(bot.pos()).horizontal();
        if (flat.lengthSqr() < 1.0E-6) return false;
        flat = flat.normalize();
        int currentY = bot.blockPos().y();
        int rises = 0;
        for (int step = 1; step <= 8; step++) {
            Pos column = bot.pos().add(flat.scale(step)).toPos();
            int reachable = reachableFeetY(column, currentY);
            if (reachable == Integer.MIN_VALUE) return false;
            int rise = reachable - currentY;
            if (rise > 1) return false; // at most one block of rise per step counts as a stair

            if (rise > 0) rises += rise;
            currentY = reachable;
        }
        return rises >= 2;
    }

    private int reachableFeetY(Pos column, int currentY) {
        // Scans from one above to one below, so a step up wins over level ground and level ground
        // over a step down.
        for (int y = currentY + 1; y >= currentY - 1; y--) {
            Pos feet = new Pos(column.x(), y, column.z());
            if (solid(feet.below()) && WorldUtil.hasBodySpace(world(), feet)) return y;
        }
        return Integer.MIN_VALUE;
    }

    private boolean hasAStarAscendingRoute(Vec3 target, Navigator nav) {
        if (target.y() <= bot.pos().y()) return false;
        List<Pos> path = nav.currentPath();
        if (path == null || path.size() < 2) return false;
        int idx = Math.max(0, nav.pathIndex());
        if (idx >= path.size()) return false;
        int botY = bot.blockPos().y();
        // Required rise is the target's block height above the bot clamped to 1..6; a target 10
        // blocks up needs a path node at least 6 above.
        int required = Math.max(1, Math.min(6, target.toPos().y() - botY));
        // Inspects at most 15 nodes from the current index; highest starts at 0, so a level or
        // descending path never qualifies.
        int max = Math.min(path.size() - 1, idx + 14);
        int highest = 0;
        for (int i = idx; i <= max; i++) highest = Math.max(highest, path.get(i).y() - botY);
        return highest >= required;
    }

    private boolean isDirectChaseUnsupported(Vec3 target) {
        Vec3 flat = target.subtract(bot.pos()).horizontal();
        if (flat.lengthSqr() < 1.0E-6) return false;
        // Looks 1.4 blocks toward the target for a missing floor or a wall two blocks high.
        Pos ahead = bot.pos().add(flat.normalize().scale(1.4)).toPos();
        boolean missingSupport = !solid(ahead.below());
        boolean wall = solid(ahead) && solid(ahead.above());
        return missingSupport || wall;
    }

    private boolean isTargetOnIsolatedSupport(Vec3 target) {
        Pos support = target.toPos().below();
        // A target standing on nothing, or on a block with at most one solid side neighbor, counts
        // as isolated.
        if (!solid(support)) return true;
        int neighbors = 0;
        for (Pos n : new Pos[]{
                support.offset(0, 0, -1), support.offset(0, 0, 1), support.offset(1, 0, 0), support.offset(-1, 0, 0)}) {
            if (solid(n)) neighbors++;
        }
        return neighbors <= 1;
    }

    /** Nether speed bridging across open air in front of the bot. */
    boolean handleSpeedBridging(boolean canPlace) {
        // Any failed precondition ends an active speed bridge and hands movement back with false.
        if (!canPlace || !bot.onGround() || bot.isInWater() || bot.isInLava()
                || world().dimension() != Dimension.NETHER) {
            resetBridge();
            return false;
        }
        Vec3 forward = bot.forwardVector();
        Pos oneAhead = bot.pos().add(forward.scale(1.1)).toPos();
        // Start checks run only before a bridge begins; once speedBridging is set each later call
        // continues the state machine.
        if (!speedBridging) {
            // Start only for an actual bridge: enough empty air in front, plus some neighboring surface.
            if (!WorldUtil.isAir(world(), oneAhead.below())) return false;
            for (int i = 1; i <= 3; i++) {
                if (!WorldUtil.isAir(world(), oneAhead.below(i))) return false;
            }
            Pos below = oneAhead.below();
            boolean support = false;
            for (Pos n : new Pos[]{below.below(), below.offset(1, 0, 0), below.offset(-1, 0, 0),
                    below.offset(0, 0, 1), below.offset(0, 0, -1)}) {
                if (!WorldUtil.isAir(world(), n)) {
                    support = true;
                    break;
                }
            }
            if (!support) return false;
        }
        speedBridging = true;
        switch (speedStep) {
            case 0: {
                // Sneak and back up for a few ticks before aiming.
                bot.setSneaking(true);
                bot.motor().stopWalk();
                bot.motor().walk(forward.scale(-1));
                // Backs up for four ticks, then moves on to aiming.
                if (++bridgeTimer > 3) {
                    speedStep = 1;
                    bridgeTimer = 0;
                }
                break;
            }
            case 1: {
                bot.motor().stopWalk();
                Pos target = bot.pos().add(forward.scale(1.1)).toPos().below();
                bot.lookAt(Vec3.center(target));
                // Pitch 82 points the view almost straight down at the edge below and ahead.
                bot.setPitchNow(82f);
                speedTarget = target;
                speedStep = 2;
                break;
            }
            case 2:
                // The step advances to moving even when placement fails, so a failed place does
                // not stall the cycle.
                if (speedTarget != null && WorldUtil.canBeReplaced(world(), speedTarget)
                        && bot.placeBlock(speedTarget, Blocks.COBBLESTONE)) {
                    bridgedBlocks++;
                    bot.brain().noteBuildBlockPlaced();
                }
                speedStep = 3;
                bridgeTimer = 0;
                break;
            default:
                Pos next = bot.pos().add(forward.scale(1.1)).toPos();
                // Walks forward for up to six ticks while air remains ahead, then restarts at
                // backing up; solid ground ahead or 15 placed blocks end the bridge.
                if (WorldUtil.isAir(world(), next.below()) && bridgedBlocks < 15) {
                    bot.setSneaking(false);
                    bot.motor().walk(forward.scale(0.5));
                    if (++bridgeTimer > 5) {
                        speedStep = 0;
                        bridgeTimer = 0;
                    }
                } else {
                    resetBridge();
                }
                break;
        }
        return true;
    }

    void resetBridge() {
        // Acts only on an active bridge, so calling it every tick does not repeatedly clear
        // sneaking.
        if (speedBridging) {
            speedBridging = false;
            speedStep = 0;
            bridgedBlocks = 0;
            speedTarget = null;
            bot.setSneaking(false);
        }
    }
}
