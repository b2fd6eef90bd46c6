package dev.ixvador.bot.motor;

import dev.ixvador.bot.Bot;
import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.Effect;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Platform;
import dev.ixvador.util.Face;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

///Primitive movement executor.
///Higher layers express intent (walk node, jump, place bridge); Motor converts that intent into
///vanilla-like velocity edits and limited block-placement assists.
public final class Motor {
    private static final int GAP_PLACE_RETRY_WINDOW_TICKS = 16;
    private static final int GAP_PLACE_COOLDOWN_TICKS = 10;
    private static final int GAP_STUCK_THRESHOLD_TICKS = 24;

    private final Bot bot;
    private Vec3 velocity = Vec3.ZERO;
    private Vec3 lastApplied;
    private Vec3 lastPos;
    private boolean horizontalCollision;
    private boolean onGround;
    private int groundTicks;
    private int jumpTicks;
    /**
     * This counter only counts down here. onRespawn restores it to 60.
     */
    private int noFallTicks = 60;
    private boolean sprinting; ///user-style sprint intent.
    private boolean shouldBeSwimming; ///body is in swim/crawl pose while underwater.
    private boolean wasInWater;
    private boolean stalled;
    private Pos lastGapPlacePos; ///Used for responsive gap-bridging limits.
    private int lastGapPlaceTick = -200;
    private int repeatedGapFailures;
    private Pos lastStuckPos; ///Used to detect the bot staying in the same block.
    private int stuckTicks;

    ///Bind a motor to the bot whose body should receive movement commands.
    public Motor(Bot b) {
        bot = b;
    }

    ///Read body state and apply lightweight safety adjustments before AI decides movement.
    ///Detects un-applied velocity (wall stall) and clears upward velocity when leaving water.
    public void beginTick() {
        BotBody e = this.bot.entity();
        if (e == null) return;
        Vec3 pos = this.bot.pos();
        this.velocity = e.velocity();
        // Stalled means the body still holds exactly the x/z written last tick, so nothing changed
        // it since. Any horizontal request at or below 1.0E-8 squared length never counts.
        this.stalled = this.lastApplied != null
            && this.lastApplied.horizontalLengthSqr() > 1.0E-8
            && this.velocity.x() == this.lastApplied.x()
            && this.velocity.z() == this.lastApplied.z();
        this.onGround = e.isOnGround();
        ///Estimate whether a wall stopped the requested horizontal velocity.
        this.horizontalCollision = false;
        if (this.lastApplied != null && this.lastPos != null) {
            Vec3 moved = pos.subtract(this.lastPos);
            this.horizontalCollision = blockedAxis(this.lastApplied.x(), moved.x())
                || blockedAxis(this.lastApplied.z(), moved.z());
        }
        if (this.jumpTicks > 0) this.jumpTicks--;
        if (this.noFallTicks > 0) this.noFallTicks--;
        // Capped at 100 and reset to 0 in the air. jump() needs at least 1, and jump(Vec3) needs
        // at least 2 consecutive grounded ticks.
        this.groundTicks = this.onGround ? Math.min(this.groundTicks + 1, 100) : 0;
        ///Out of any fluid: leave the swimming pose.
        boolean inWater = this.bot.isInWater();
        if (!inWater && !this.bot.isInLava()) {
            if (this.shouldBeSwimming) {
                this.shouldBeSwimming = false;
                this.bot.setSwimmingPose(false);
            }
            ///Drop any upward velocity on the tick the bot leaves the water.
            if (this.wasInWater && this.velocity.y() > 0.0) {
                this.velocity = this.velocity.withY(0.0);
            }
        }
        this.wasInWater = inWater;
    }

    ///Return whether an axis velocity was requested but materially lost to collision/stall.
    private static boolean blockedAxis(double requested, double moved) {
        // Example: requested 0.2 and moved 0.09 is blocked, because 0.09 < 0.0999. Moved 0.1 is
        // not. Requests of 0.001 or less never count as blocked.
        return Math.abs(requested) > 0.001 && Math.abs(moved) < Math.abs(requested) * 0.5 - 0.0001;
    }

    ///Apply accumulated velocity to the actual spawned entity and mirror movement effects.
    public void endTick() {
        BotBody e = this.bot.entity();
        if (e == null) return;
        // A non-finite velocity is replaced with zero before anything is written to the body.
        if (!this.velocity.isFinite()) this.velocity = Vec3.ZERO;
        ///While mounted the vehicle moves the bot, so no velocity is applied.
        if (this.bot.isRiding()) {
            this.velocity = Vec3.ZERO;
            // Clearing the baseline disables stall and collision detection on the first tick after
            // dismounting.
            this.lastApplied = null;
        }
        else if (this.stalled) {
            // While stalled the scheduled velocity is not written. The body's own value becomes
            // the new baseline for the next stall check.
            this.lastApplied = e.velocity();
        }
        else {
            e.setVelocity(new Vec3(this.velocity.x(), this.velocity.y(), this.velocity.z()));
            this.lastApplied = this.velocity;
            ///Emit the sprint dust trail when the body is sprinting and moving on ground.
            spawnSprintParticles(e);
        }
        // The position after applying becomes the reference for the next collision estimate in
        // beginTick.
        this.lastPos = this.bot.pos();
    }

    ///Emit the sprint dust trail: block particles of the floor block under the body's feet.
    ///Skipped in the air, in water, when nearly still, or when over air or liquid.
    private void spawnSprintParticles(BotBody e) {
        if (!this.sprinting || !this.onGround || this.velocity.horizontalLengthSqr() < 0.01 || this.bot.isInWater()) return;
        ///Only every other tick.
        if ((this.bot.aliveTicks() & 1) != 0) return;
        GameBlock below = e.world().block(e.position().subtract(new Vec3(0.0, 0.2, 0.0)).toPos());
        if (below.type().is(BlockTrait.AIR) || below.isLiquid()) return;
        Vec3 p = this.bot.pos();
        // The particle motion opposes the horizontal velocity, times 4, with a fixed upward 1.5.
        e.world().spawnBlockParticle(new Vec3(p.x(), p.y() + 0.1, p.z()), 1, -this.velocity.x() * 4.0, 1.5, -this.velocity.z() * 4.0, 0.0, below);
    }

    ///Return the currently-scheduled frame velocity.
    public Vec3 velocity() {
        return this.velocity;
    }

    ///Replace the currently-scheduled frame velocity.
    public void setVelocity(Vec3 v) {
        this.velocity = v;
    }

    ///Add velocity so independent behaviours such as circling and avoidance can compose.
    public void addVelocity(Vec3 v) {
        this.velocity = this.velocity.add(v);
    }

    ///Apply Minecraft-like horizontal friction while preserving vertical velocity.
    public void addFriction(double factor) {
        this.velocity = new Vec3(this.velocity.x() * factor, this.velocity.y(), this.velocity.z() * factor);
    }

    ///Stop horizontal motion immediately while allowing gravity/vertical response to remain.
    public void stopWalk() {
        this.velocity = new Vec3(0.0, this.velocity.y(), 0.0);
    }

    ///Return whether the bot was grounded at the beginning of this tick.
    public boolean onGround() {
        return this.onGround;
    }

    ///Return whether the previous movement frame likely hit a wall.
    public boolean horizontalCollision() {
        return this.horizontalCollision;
    }

    ///Return accumulated ground-tick confidence, capped by update.
    public int groundTicks() {
        return this.groundTicks;
    }

    ///Return how long no-fall damage protection should continue after respawn/teleport.
    public int noFallTicks() {
        return this.noFallTicks;
    }

    ///Return whether movement helpers may apply sprint acceleration/jumps.
    public boolean sprinting() {
        return this.sprinting;
    }

    ///Enable or disable sprint-aware movement helpers.
    public void setSprinting(boolean s) {
        this.sprinting = s;
    }

    ///Return whether this bot is in swimming pose.
    public boolean shouldBeSwimming() {
        return this.shouldBeSwimming;
    }

    ///Set swimming-pose intent for body/fluid orientation helpers.
    public void setShouldBeSwimming(boolean v) {
        this.shouldBeSwimming = v;
    }

    ///Accelerate toward a direction at the horizontal magnitude actually carried by that direction.
    ///Callers provide one unit for a real move intent and smaller vectors for a reduced response.
    public void walk(Vec3 dir) {
        Vec3 horiz = dir.horizontal();
        double lenSq = horiz.lengthSqr();
        // Inputs shorter than 0.01 are ignored so normalize never sees a near-zero vector.
        if (lenSq < 1.0E-4) return;
        double magnitude = Math.min(1.0, Math.sqrt(lenSq));
        // Length is capped at 1 and then scaled by 0.98. A direction of length 0.5 gives 0.49, and
        // one of length 3 gives 0.98.
        horiz = horiz.normalize().scale(magnitude * 0.98);
        double base = 0.1 * speedEffectFactor(); ///walking speed attribute, scaled by potions
        if (this.bot.isSneaking()) {
            base *= 0.3;
        } else if (this.sprinting) {
            base *= 1.3;
        }
        double accel;
        if (this.onGround) {
            float friction = blockFriction();
            // The cube of the default friction 0.6 is 0.216, so on normal ground accel is about
            // equal to base. On ice (0.98) the factor is about 0.23, so a walking base of 0.1
            // gives about 0.023.
            accel = base * (0.21600002 / (friction * friction * friction));
        }
        else if (!this.bot.isInWater() && !this.bot.isInLava()) {
            ///Air control is a fixed 0.02, or 0.026 while sprinting.
            accel = this.sprinting ? 0.026 : 0.02;
        }
        else {
            ///Fluid input gets no sprint bonus.
            accel = 0.02;
        }
        this.velocity = this.velocity.add(horiz.x() * accel, 0.0, horiz.z() * accel);
    }

    ///Return the multiplier from Speed/Slowness potion levels. Missing effect means neutral.
    private double speedEffectFactor() {
        BotBody e = this.bot.entity();
        if (e == null) return 1.0;
        double f = 1.0;
        int speed = e.effectAmplifier(Effect.SPEED);
        if (speed >= 0) f += 0.2 * (speed + 1);
        int slow = e.effectAmplifier(Effect.SLOWNESS);
        if (slow >= 0) f -= 0.15 * (slow + 1);
        // Clamped so strong Slowness stops walking instead of reversing it. Slowness VII gives 1 -
        // 1.05, which is clamped to 0.
        return Math.max(0.0, f);
    }

    ///Return the block friction at the bot's feet for the movement acceleration factor.
    ///Only slippery blocks are classified explicitly; everything else uses the default.
    private float blockFriction() {
        BotBody e = this.bot.entity();
        if (e == null) return 0.6F;
        Vec3 p = e.position();
        BlockType below = e.world().type(
            (int) Math.floor(p.x()), (int) Math.floor(p.y() - 0.5000001), (int) Math.floor(p.z()));
        if (below == Blocks.ICE || below == Blocks.PACKED_ICE || below == Blocks.FROSTED_ICE) return 0.98F;
        if (below == Blocks.BLUE_ICE) return 0.989F;
        if (below == Blocks.SLIME_BLOCK) return 0.8F;
        return 0.6F;
    }

    ///Apply a normal ground jump, or climbable ladder/scaffolding movement when appropriate.
    ///In water or lava this swims up instead.
    public void jump() {
        if (this.bot.isInWater() || this.bot.isInLava()) {
            swimUp();
            return;
        }
        if (isOnClimbable()) {
            this.velocity = this.velocity.withY(0.2); ///ladder climb speed
            return;
        }
        if (this.groundTicks <= 0 || this.jumpTicks != 0) {
            return;
        }
        // Cooldown of 4 ticks, counted down in beginTick; jumping is refused until it reaches 0.
        this.jumpTicks = 4;
        ///The base jump impulse is 0.42; Jump Boost adds 0.1 x (level + 1) on top.
        double power = 0.42;
        BotBody e = this.bot.entity();
        if (e != null) {
            int boost = e.effectAmplifier(Effect.JUMP_BOOST);
            if (boost >= 0) power += 0.1 * (boost + 1);
        }
        this.velocity = this.velocity.withY(power);
        ///A sprint jump adds a horizontal push along the bot's yaw.
        if (this.sprinting) {
            double yawRad = Math.toRadians(this.bot.yaw());
            // Yaw 0 pushes toward +z, and yaw 90 pushes toward -x.
            this.velocity = this.velocity.add(-Math.sin(yawRad) * 0.2, 0.0, Math.cos(yawRad) * 0.2);
        }
        // Zeroing the ground count blocks another jump until the body reports ground again.
        this.groundTicks = 0;
    }

    ///Jump with a specific launch velocity when route/movement code supplied an action-specific value.
    public void jump(Vec3 vel) {
        // This is stricter than jump(): it needs a second grounded tick, and it replaces all three
        // velocity components.
        if (this.groundTicks <= 1 || this.jumpTicks != 0) return;
        this.jumpTicks = 4;
        this.velocity = vel;
    }

    ///Apply upward swim acceleration when the bot is in water or lava.
    public void swimUp() {
        if (!this.bot.isInWater() && !this.bot.isInLava()) return;
        this.velocity = this.velocity.add(0.0, 0.04, 0.0);
    }

    ///Steer toward a waypoint in fluid. Sprint-swimming uses pitch-derived vertical velocity so the
    ///body can trace the route. Plain swimming rises only when the route target is above.
    public void swimTowardNode(Vec3 waypoint) {
        // The waypoint is raised by half a block before steering.
        Vec3 target = waypoint.add(0.0, 0.5, 0.0);
        Vec3 p = this.bot.pos();
        double dx = target.x() - p.x();
        double dy = target.y() - p.y();
        double dz = target.z() - p.z();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        double total = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (total < 0.01) return;
        boolean fast = this.bot.isInWater() && this.sprinting && this.shouldBeSwimming;
        ///Dolphin's Grace raises the horizontal acceleration.
        boolean dolphin = this.bot.entity() != null && this.bot.entity().hasEffect(Effect.DOLPHINS_GRACE);
        double accel = dolphin ? 0.03 : 0.02;
        if (horiz > 0.01) {
            this.velocity = this.velocity.add(dx / horiz * accel, 0.0, dz / horiz * accel);
        }
        boolean wantsUp = dy > 0.1;
        if (fast) {
            // lookY is the sine of the angle to the target, between -1 and 1. Vertical velocity
            // moves toward it. For lookY -0.5 and vy 0, the 0.085 rate adds -0.0425.
            double lookY = dy / total;
            double mult = lookY < -0.2 ? 0.085 : 0.06;
            boolean headInWater = this.bot.isEyeInWater();
            // Looking up with the head out of water and no target above leaves vertical velocity
            // alone.
            if (lookY <= 0.0 || wantsUp || headInWater) {
                this.velocity = this.velocity.add(0.0, (lookY - this.velocity.y()) * mult, 0.0);
            }
        }
        else if (wantsUp) {
            this.velocity = this.velocity.add(0.0, 0.04, 0.0);
        }
    }

    ///Adjust vertical velocity while floating in water, unless the bot looks steeply down.
    public void tickWaterBuoyancy() {
        if (!this.bot.isInWater() || this.bot.pitch() >= 45.0F) return;
        boolean headInWater = this.bot.isEyeInWater();
        GameWorld w = this.bot.world();
        Vec3 p = this.bot.pos();
        // Near the surface means the eyes are in water or fluid is present 0.15 above the feet.
        boolean nearSurface = headInWater || WorldUtil.hasFluid(w, new Vec3(p.x(), p.y() + 0.15, p.z()).toPos());
        if (nearSurface) {
            ///Bob at the surface: rise for six ticks, then damp upward velocity for six ticks.
            boolean holdUp = Platform.server().currentTick() % 12 < 6;
            if (holdUp && this.velocity.y() < 0.05) this.velocity = this.velocity.add(0.0, 0.028, 0.0);
            else if (!holdUp && this.velocity.y() > 0.0) this.velocity = this.velocity.withY(this.velocity.y() * 0.55);
        }
        else if (this.velocity.y() < 0.05) {
            this.velocity = this.velocity.add(0.0, 0.04, 0.0);
        }
        ///Against a wall: climb a climbable block, or push up to get over the edge.
        if (this.horizontalCollision) {
            if (isOnClimbable()) {
                this.velocity = this.velocity.withY(0.2);
            }
            else if (WorldUtil.isWater(w, this.bot.blockPos().above()) || this.velocity.y() > 0.0 || this.bot.lookVector().y() > 0.0) {
                this.velocity =this.velocity.withY(0.3);
            }
        }
    }

    ///Return whether the block at the bot's position is climbable.
    public boolean isOnClimbable() {
        GameWorld w = this.bot.world();
        return w != null && WorldUtil.isClimbable(w, this.bot.blockPos());
    }

    ///Reset accumulated fall distance so temporary falling state is not turned into damage.
    public void resetFallTracking() {
        BotBody e = this.bot.entity();
        if (e != null) {
            e.setFallDistance(0.0F);
        }
    }

    ///Reset all stateful movement trackers for a clean respawn body.
    ///Respawn must not inherit the old velocity or no-fall window.
    public void onRespawn() {
        this.velocity = Vec3.ZERO;
        this.lastApplied = null;
        this.lastPos = null;
        this.noFallTicks = 60;
        this.groundTicks = 0;
        this.jumpTicks = 0;
        this.shouldBeSwimming = false;
    }

    ///React to blocks directly ahead of the bot's forward facing.
    ///Sprint-jump one-block obstructions while on the ground.
    public void handleObstacles() {
        GameWorld w = this.bot.world();
        Pos front = this.bot.blockPos().relative(this.bot.facing());
        // A solid block ahead with free space above it is a one-block step, which is jumped with
        // sprint forced on.
        if (WorldUtil.isTrulySolid(w, front) && !WorldUtil.isTrulySolid(w, front.above()) && this.onGround) {
            this.sprinting = true;
            jump();
        }
    }

    ///Return whether the bot is near a gap and therefore needs handleGaps to run.
    public boolean shouldHandleGapAhead() {
        GameWorld w = this.bot.world();
        Pos ahead = this.bot.blockPos().relative(this.bot.facing());
        // A one-block step is not a gap even when the block under it is missing.
        if (WorldUtil.isTrulySolid(w, ahead) && !WorldUtil.isTrulySolid(w, ahead.above())) {
            return false;
        }
        return !WorldUtil.isTrulySolid(w, ahead.below());
    }

    ///Attempt a bounded gap jump/ place response.
    ///Limits repeated placements by position and tick and stops placing while falling.
    public void handleGaps() {
        GameWorld w = this.bot.world();
        int now = Platform.server().currentTick();
        Pos current = this.bot.blockPos();
        Face facing = this.bot.facing();
        Pos ahead = current.relative(facing);
        Pos placePos = ahead.below();
        // The stuck check runs before every early return, so stuckTicks advances on each
        // handleGaps call, whether or not a gap is ahead.
        if (handleGapLoopEscape(now, current)) {
            return;
        }
        if (!shouldHandleGapAhead()) {
            this.repeatedGapFailures = 0;
            return;
        }
        if (!this.bot.brain().canPlaceToweringBlocksNearTarget()) {
            this.repeatedGapFailures = 0;
            return;
        }
        if (WorldUtil.isTrulySolid(w, ahead) && !WorldUtil.isTrulySolid(w, ahead.above())) {
            handleObstacles();
            return;
        }
        boolean canJump = false;
        // A landing 2 to 5 blocks ahead qualifies if there is floor one or two blocks under it and
        // room for the body.
        for (int i = 2; i <= 5; i++) {
            Pos landing = current.relative(facing, i);
            boolean hasLanding = WorldUtil.isTrulySolid(w, landing.below())
                || WorldUtil.isTrulySolid(w, landing.below(2));
            if (hasLanding && WorldUtil.hasBodySpace(w, landing)) {
                canJump = true;
                break;
            }
        }
        if (canJump) {
            this.sprinting = true;
            if (this.onGround) {
                jump();
            }
            this.repeatedGapFailures = 0;
            return;
        }
        // Bridging happens only from the ground. A falling bot neither places nor counts a
        // failure.
        if (!this.onGround) {
            return;
        }
        // An occupied or fluid-filled spot counts as a failure. Two failures make the stuck escape
        // eligible.
        if (!WorldUtil.canBeReplaced(w, placePos) || WorldUtil.hasFluid(w, placePos)) {
            this.repeatedGapFailures++;
            return;
        }
        if (!WorldUtil.hasBodySpace(w, ahead)) {
            ///No room to stand ahead, so a bridge block would not help.
            this.repeatedGapFailures++;
            return;
        }
        ///Placing at the same spot again within the retry window counts as a failure.
        if (this.lastGapPlacePos != null && this.lastGapPlacePos.equals(placePos)
            && now - this.lastGapPlaceTick <= GAP_PLACE_RETRY_WINDOW_TICKS) {
            this.repeatedGapFailures++;
            return;
        }
        // The cooldown only waits and counts no failure. The initial tick of -200 lets the first
        // placement pass.
        if (now - this.lastGapPlaceTick < GAP_PLACE_COOLDOWN_TICKS) {
            return;
        }
        // Position and tick are recorded before the placement attempt, so a failed placement still
        // starts the cooldown and the retry window.
        this.lastGapPlacePos = placePos;
        this.lastGapPlaceTick = now;
        this.repeatedGapFailures = 0;
        // Pitch 90 points the bot straight down at the spot below the next block.
        this.bot.setPitchNow(90.0f);
        if (this.bot.placeBlock(placePos, Blocks.COBBLESTONE, false)) {
            this.bot.brain().noteBuildBlockPlaced();
        }
        // Speed is halved after any attempt, whether or not the block was placed.
        this.velocity = this.velocity.scale(0.5);
    }

    ///Break loops where the bot stays in one block while gap handling keeps retrying: stop
    ///sprinting, cancel horizontal momentum and reset the gap-placement state.
    private boolean handleGapLoopEscape(int now, Pos current) {
        if (this.lastStuckPos != null && this.lastStuckPos.equals(current)) this.stuckTicks++;
        else { this.lastStuckPos = current; this.stuckTicks = 0; }
        // Escape needs both a placement within the last 30 ticks (or more than one failure) and at
        // least 24 calls spent in the same block.
        boolean recentlyTried = now - this.lastGapPlaceTick <= 30 || this.repeatedGapFailures > 1;
        if (!recentlyTried || this.stuckTicks < GAP_STUCK_THRESHOLD_TICKS) return false;
        this.sprinting = false;
        stopWalk();
        // stopWalk already zeroed x and z, so this scale only reduces vertical velocity, to 35
        // percent.
        this.velocity = this.velocity.scale(0.35);
        this.repeatedGapFailures = 0;
        this.stuckTicks = 0;
        this.lastGapPlacePos = null;
        // Marking now as the last placement delays the next placement by the 10-tick cooldown. It
        // also keeps recentlyTried true for 30 ticks.
        this.lastGapPlaceTick = now;
        return true;
    }

    ///Stop horizontal movement when the block just ahead of the bot's feet is not solid.
    public void avoidFalls() {
        // This probes 1.1 blocks along the forward vector and one block down.
        Vec3 fwd = this.bot.forwardVector().scale(1.1);
        Pos below = this.bot.pos().add(fwd).add(0.0, -1.0, 0.0).toPos();
        if (!WorldUtil.isTrulySolid(this.bot.world(), below)) {
            stopWalk();
        }
    }
}
