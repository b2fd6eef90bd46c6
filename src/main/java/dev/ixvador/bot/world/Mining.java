/*
 * Mining runs one timed block break at a time, with miningPos as the shared state: it is non-null
 * while a break is in progress. start or startNoStop checks the block, computes its tick budget
 * and sets that state, and each tick() call then counts the budget down while aiming, equipping a
 * tool, sending crack progress and hit sounds, and finally breaks the block and invalidates cached
 * paths. executeHardcodedMining and handleMiningTowards pick the next block to dig toward a goal
 * or player, or walk, jump or pillar when none qualifies, and both return at once while a break is
 * running. cancel and clear reset the state.
 */
package dev.ixvador.bot.world;

import dev.ixvador.bot.Bot;
import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.util.Face;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

/**
 * Timed block breaking using block hardness and tool multipliers.
 *
 * <p>Each tick we send incremental {@code sendBlockDamage} so players see the
 * crack animation.
 */
public final class Mining {

    /**
     * Maximum distance in blocks from the bot's eye to the block centre; if it is exceeded during
     * tick, the break is dropped and the crack is reset.
     */
    private static final double MAX_REACH = 6.0;

    private final Bot bot;
    private Pos miningPos;
    /**
     * Counts down once per tick from totalTicks, which is fixed when the break starts and used
     * only to scale crack progress.
     */
    private int ticksRemaining;
    private int totalTicks;

    public Mining(Bot bot) { this.bot = bot; }

    public boolean isMining() { return miningPos != null; }
    public Pos miningPos() { return miningPos; }

    public void tick() {
        // The air check comes before the reach check because a block that is already gone needs no
        // crack reset, so clear(false) is used there.
        if (bot.capacityLocked() || miningPos == null || bot.entity() == null) return;
        GameWorld w = bot.world();
        GameBlock b = w.block(miningPos);
        if (b.type().is(BlockTrait.AIR)) {
            clear(false);
            return;
        }
        if (bot.eyePos().distanceTo(Vec3.center(miningPos)) > MAX_REACH) {
            clear(true);
            return;
        }

        bot.lookAtBlock(miningPos);
        equipBestTool(b);

        // The unbreakable checks repeat those in startNoStop because the block type is read again
        // each tick.
        if (b.type() == Blocks.BEDROCK || b.type().hardness() < 0 || holdsPortal(w, miningPos)) {
            clear(true);
            return;
        }

        ticksRemaining--;
        // Progress runs from 0 to 9 and is sent as tenths; for example, with totalTicks 20 and
        // ticksRemaining 10, 10*9/20 is 4, so progress is 5 and 0.5 is sent. Math.max(1, ...)
        // guards against a zero totalTicks.
        int progress = 9 - Math.max(0, ticksRemaining * 9 / Math.max(1, totalTicks));
        sendCrack(w, miningPos, progress / 10f);

        // The hit sound and arm swing fire whenever the remaining count is a multiple of 6,
        // including the final tick at zero.
        if (ticksRemaining % 6 == 0) {
            w.playSound(Vec3.center(miningPos), b.soundGroup().hitSound(), SoundCategory.BLOCKS, 0.8f, 1.0f);
            bot.swing();
        }
        if (ticksRemaining <= 0) {
            // The hand item is read after equipBestTool, so the break uses the tool chosen this
            // tick; the crack is then cleared and the preferred main-hand item restored.
            GameItem tool = bot.getItem(EquipSlot.HAND);
            b.breakNaturally(tool, true);
            sendCrack(w, miningPos, 0f);
            bot.manager().plugin().pathService().invalidate(w, miningPos);
            miningPos = null;
            bot.inventory().restorePreferredMainHand();
        }
    }

    private void sendCrack(GameWorld w, Pos pos, float progress) {
        Vec3 loc = Vec3.of(pos);
        // With no entity, the hash of the bot id serves as the breaker id; only players within 64
        // blocks (squared distance below 4096) receive the crack.
        int id = bot.entity() == null ? bot.id().hashCode() : bot.entity().entityId();
        for (GamePlayer p : w.players()) {
            if (p.position().distanceToSqr(loc) < 64 * 64) p.sendBlockDamage(pos, progress, id);
        }
    }

    public void cancel() {
        // Unlike clear, cancel checks for a null world before resetting the crack.
        if (miningPos != null && bot.world() != null) sendCrack(bot.world(), miningPos, 0f);
        miningPos = null;
        ticksRemaining = 0;
    }

    private void clear(boolean resetCrack) {
        if (resetCrack && miningPos != null) sendCrack(bot.world(), miningPos, 0f);
        miningPos = null;
        ticksRemaining = 0;
    }

    public boolean start(Pos pos) {
        // start also stops walking, which is the only difference from startNoStop.
        if (startNoStop(pos)) {
            bot.motor().stopWalk();
            return true;
        }
        return false;
    }

    /** Start mining without stopping locomotion. */
    public boolean startNoStop(Pos pos) {
        GameWorld w = bot.world();
        // These checks mirror tick's so an accepted break is not dropped on its first tick;
        // hardness and traits then fix totalTicks.
        if (w == null || !WorldUtil.isLoaded(w, pos)) return false;
        GameBlock b = w.block(pos);
        if (b.type().is(BlockTrait.AIR) || b.type() == Blocks.BEDROCK
                || b.type().hardness() < 0 || holdsPortal(w, pos)) return false;
        this.miningPos = pos;
        this.totalTicks = breakTimeTicks(b);
        this.ticksRemaining = totalTicks;
        return true;
    }

    /**
     * True if this obsidian block may be part of a Nether portal frame: a portal
     * block sits directly above or below it, or a horizontal portal neighbour
     * whose plane runs toward this block (or whose plane cannot be determined).
     */
    static boolean holdsPortal(GameWorld w, Pos pos) {
        // Only obsidian can count. As an example, a portal east of the block whose own east or
        // west neighbour is portal lies in the X plane, so the obsidian is treated as frame. If
        // that portal only has north or south portal neighbours, its plane runs past the block and
        // the neighbour does not count. If it has neither, the plane is unknown and the result is
        // true.
        if (w.type(pos.x(), pos.y(), pos.z()) != Blocks.OBSIDIAN) return false;
        for (Face f : Face.values()) {
            Pos n = pos.relative(f);
            if (!isPortal(w, n)) continue;
            if (f == Face.UP || f == Face.DOWN) return true;
            boolean planeX = isPortal(w, n.relative(Face.EAST)) || isPortal(w, n.relative(Face.WEST));
            boolean planeZ = isPortal(w, n.relative(Face.NORTH)) || isPortal(w, n.relative(Face.SOUTH));
            boolean alongX = f == Face.EAST || f == Face.WEST;
            if (alongX ? (planeX || !planeZ) : (planeZ || !planeX)) return true;
        }
        return false;
    }

    private static boolean isPortal(GameWorld w, Pos p) {
        // Unloaded positions count as not portal, so no unloaded chunk is read.
        return WorldUtil.isLoaded(w, p) && w.type(p.x(), p.y(), p.z()) == Blocks.NETHER_PORTAL;
    }

    /** Estimated ticks using block hardness and tool multipliers. */
    private static int breakTimeTicks(GameBlock b) {
        // Worked examples: hardness 1.5 with a mineable trait gives 1.5*30/8*2 = 11.25, rounded up
        // to 12 ticks; hardness 0.5 gives 3.75, rounded to 4 and then raised to the floor of 5;
        // hardness 50 with no trait gives 3000. Hardness 0 returns 1 and skips that floor.
        float hardness = b.type().hardness();
        if (hardness < 0) return Integer.MAX_VALUE;
        if (hardness == 0) return 1;
        BlockType m = b.type();
        float toolSpeed = 1f;
        if (m.is(BlockTrait.MINEABLE_PICKAXE) || m.is(BlockTrait.MINEABLE_AXE)
                || m.is(BlockTrait.MINEABLE_SHOVEL)) toolSpeed = 8f;
        float ticks = hardness * 30f / toolSpeed * 2f;
        return Math.max(5, (int) Math.ceil(ticks));
    }

    private void equipBestTool(GameBlock b) {
        BlockType m = b.type();
        // Any of the four mineable traits, including hoe, selects the preferred pickaxe; the hand
        // is only replaced when that item is non-empty and differs from what is held.
        boolean toolBlock = m.is(BlockTrait.MINEABLE_PICKAXE) || m.is(BlockTrait.MINEABLE_SHOVEL)
                || m.is(BlockTrait.MINEABLE_AXE) || m.is(BlockTrait.MINEABLE_HOE);
        GameItem tool = toolBlock ? bot.inventory().preferredPickaxe() : bot.inventory().preferredMainHand();
        if (!tool.isEmpty() && !tool.isSimilar(bot.getItem(EquipSlot.HAND))) {
            bot.setItem(EquipSlot.HAND, tool);
        }
    }

    private boolean solid(Pos p) { return WorldUtil.isTrulySolid(bot.world(), p); }

    private Pos offsetToward(Pos origin, int sx, int sz) {
        // When the goal is directly above or below, no horizontal sign exists, so the block the
        // bot faces is used instead.
        if (sx == 0 && sz == 0) return origin.relative(bot.facing());
        return origin.offset(sx, 0, sz);
    }

    private boolean tryMineFirstSolid(Pos... candidates) {
        // Array order is priority: the first solid candidate that start accepts is mined, and
        // start stops walking.
        for (Pos p : candidates) {
            if (p != null && solid(p) && start(p)) {
                bot.lookAtBlock(p);
                return true;
            }
        }
        return false;
    }

    public void executeHardcodedMining(Vec3 goal) {
        if (miningPos != null) return;
        Pos botPos = bot.blockPos();
        Pos targetPos = goal.toPos();

        // This is an integer block difference, so -2 takes the dig-down branch while -1 falls
        // through to horizontal digging.
        double yDiff = targetPos.y() - botPos.y();
        int dx = targetPos.x() - botPos.x();
        int dz = targetPos.z() - botPos.z();
        int sx = Integer.signum(dx);
        int sz = Integer.signum(dz);
        double horizontalDist = Math.hypot(dx, dz);

        bot.inventory().restorePreferredPickaxe();
        bot.lookAt(goal);

        if (yDiff < -1.5) {
            Pos toward = offsetToward(botPos, sx, sz);
            // The dominant axis is tried first; for example, with dx 3 and dz -1, the cell at
            // (sx,-1,0) comes before (0,-1,sz).
            Pos downPrimary = Math.abs(dx) >= Math.abs(dz) ? botPos.offset(sx, -1, 0) : botPos.offset(0, -1, sz);
            Pos downSecondary = Math.abs(dx) >= Math.abs(dz) ? botPos.offset(0, -1, sz) : botPos.offset(sx, -1, 0);
            // The order digs down-and-forward before straight down, and the feet-level block
            // toward the goal is the last resort.
            for (Pos p : new Pos[] {toward.below(), downPrimary, downSecondary, botPos.below(), toward}) {
                if (solid(p) && start(p)) {
                    bot.setPitchNow(90f);
                    bot.lookAtBlock(p);
                    return;
                }
            }
            // With no diggable block, the bot walks horizontally toward the goal; a zero offset
            // stops it instead.
            Vec3 towardVec = new Vec3(dx, 0, dz);
            if (towardVec.lengthSqr() > 0.0001) {
                bot.motor().walk(towardVec.normalize());
                bot.motor().setSprinting(true);
            } else {
                bot.motor().stopWalk();
            }
            return;
        }

        if (yDiff >= 2.0) {
            Pos toward = offsetToward(botPos, sx, sz);
            Pos head = botPos.above();
            // The candidates are ordered from highest to lowest, and the pitch is forced straight
            // up after aiming.
            if (tryMineFirstSolid(toward.above(2), toward.above(), head.above(), head, toward)) {
                bot.setPitchNow(-90f);
                return;
            }
            // Beyond 5 blocks horizontally, the bot walks and jumps obstacles rather than
            // pillaring in place.
            if (horizontalDist > 5.0) {
                Vec3 towardVec = new Vec3(dx, 0, dz);
                if (towardVec.lengthSqr() > 0.0001) {
                    bot.lookAt(goal);
                    bot.motor().walk(towardVec.normalize());
                    bot.motor().setSprinting(true);
                    if (bot.horizontalCollision() && bot.onGround()) bot.motor().jump();
                } else {
                    bot.motor().stopWalk();
                }
                return;
            }
            bot.setPitchNow(-90f);
            bot.motor().stopWalk();
            // A jump and a support block are only attempted from the ground.
            if (bot.onGround()) {
                bot.motor().jump();
                placePillarSupport(botPos);
            }
            return;
        }

        // For a diagonal goal, each axis step is tried at head height and then feet height, x
        // before z, then the diagonal cell itself.
        if (Math.abs(dx) > 0 && Math.abs(dz) > 0) {
            Pos[] zigzag = {
                botPos.offset(sx, 1, 0), botPos.offset(sx, 0, 0),
                botPos.offset(0, 1, sz), botPos.offset(0, 0, sz),
                botPos.offset(sx, 1, sz), botPos.offset(sx, 0, sz)
            };
            for (Pos p : zigzag) {
                if (solid(p) && start(p)) {
                    bot.lookAtBlock(p);
                    return;
                }
            }
            bot.motor().walk(new Vec3(sx, 0, sz).normalize());
            bot.motor().setSprinting(true);
        } else {
            Pos front = botPos.relative(bot.facing());
            if (solid(front.above()) && start(front.above())) return;
            if (solid(front) && start(front)) return;
            bot.motor().walk(bot.lookVector().normalize());
            bot.motor().setSprinting(true);
        }

        // Only reached when no dig started, so these jumps apply while walking.
        if (bot.onGround() && WorldUtil.blocksMotion(bot.world(), botPos.above(2))) bot.motor().jump();
        else if (bot.horizontalCollision() && bot.onGround()) bot.motor().jump();
    }

    public void handleMiningTowards(GamePlayer target) {
        if (bot.isInWater() || miningPos != null) return;
        Pos botPos = bot.blockPos();
        Pos player = target.blockPos();
        bot.inventory().restorePreferredPickaxe();

        Pos front = botPos.relative(bot.facing());
        // The target must be more than one block higher; at exactly one block above, the
        // same-level branch below handles it.
        if (player.y() > botPos.y() + 1) {
            int sx = Integer.signum(player.x() - botPos.x());
            int sz = Integer.signum(player.z() - botPos.z());
            Pos toward = offsetToward(botPos, sx, sz);
            if (tryMineFirstSolid(toward.above(2), toward.above(), botPos.above(2), botPos.above(), toward)) {
                bot.setPitchNow(-90f);
                return;
            }
            bot.motor().stopWalk();
            if (bot.onGround()) {
                bot.setPitchNow(-90f);
                bot.motor().jump();
                placePillarSupport(botPos);
            }
            return;
        }

        if (player.y() >= botPos.y()) {
            if (solid(front.above())) { start(front.above()); return; }
            if (solid(front)) { start(front); return; }
        }
        if (player.y() < botPos.y()) {
            // Digging straight down only happens when the target is within one block horizontally.
            if (Math.abs(player.x() - botPos.x()) <= 1 && Math.abs(player.z() - botPos.z()) <= 1
                    && solid(botPos.below())) { start(botPos.below()); return; }
            if (solid(front.below())) { start(front.below()); return; }
            if (solid(front)) { start(front); }
        }
    }

    private void placePillarSupport(Pos feet) {
        // The support block is queued only when the brain allows it, no pillar is already pending,
        // the feet cell is replaceable and the block beneath is solid.
        if (!bot.brain().canPlaceToweringBlocksNearTarget() || bot.hasPendingPillar()) return;
        if (WorldUtil.canBeReplaced(bot.world(), feet) && solid(feet.below())) bot.queuePillarBlock(feet, null);
    }
}
