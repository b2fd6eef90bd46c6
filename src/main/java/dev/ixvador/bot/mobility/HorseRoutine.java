package dev.ixvador.bot.mobility;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.GearScoring;
import dev.ixvador.bot.ai.Navigator;
import dev.ixvador.platform.Attr;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.Enchant;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameHorse;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameRule;
import dev.ixvador.platform.Items;
import dev.ixvador.platform.Particle;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.Vec3;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Horse mobility: find, tame, saddle, and ride a horse near the way to a
 * distant goal, and steer it toward the goal by setting its velocity every
 * tick. While riding at a target the bot can also joust with a spear.
 */
public final class HorseRoutine {
    private static final double SEARCH_RADIUS = 40.0;
    private static final double INTERACT_RANGE = 2.8;
    private static final double MOUNT_START_DISTANCE = 32.0;

    private static final double DISMOUNT_DISTANCE = 4.0;

    private static final int TAME_TICKS = 60;

    private static final float MAX_TURN_PER_TICK = 30.0f;
    private static final double MAX_HORIZONTAL_SPEED = 1.5;

    private static final double MAX_DETOUR = 16.0;
    /** Raise this many ticks before the charge reaches the target. */
    private static final int LANCE_RAISE_MARGIN = 6;
    /** Ticks to ride on past the target after a pass before turning back. */
    private static final int LANCE_RUNOUT_TICKS = 14;
    /** Misses after which the lance is no longer used. */
    private static final int LANCE_MAX_MISSES = 3;
    /** A lance raised this long is lowered and counts as a miss. */
    private static final int LANCE_MAX_RAISED_TICKS = 100;
    /** No lancing a target further than this above or below the horse. */
    private static final double LANCE_MAX_DY = 2.5;
    /** Charge delay when the built lance does not report one. */
    private static final int DEFAULT_LANCE_DELAY = 12;

    private static final boolean TEST_DETAIL = Boolean.getBoolean("ixvador.teste.cavalo");

    private final Bot bot;
    private int actionCooldown;
    private int knockbackGrace;
    private int noMoveTicks;

    private int jumpCooldown;
    /** Horse currently locked onto; kept while lockTicks runs. */
    private UUID targetHorse;
    private int lockTicks;

    private UUID untamedHorse;
    private int untamedTicks;

    private Vec3 lastSetVelocity;

    private String detail = "";
    private int lanceRaisedTicks;
    private boolean lanceHit;
    private int lanceMisses;
    private int runoutTicks;
    private double runoutX;
    private double runoutZ;
    /** The lance for the current progression phase; rebuilt only when the phase changes. */
    private GameItem lance = GameItem.empty();
    private int lancePhase = -1;
    private int lanceDelay = DEFAULT_LANCE_DELAY;

    public HorseRoutine(Bot bot) {
        this.bot = bot;
    }

    /** One-line description of the last horse action. */
    public String detail() {
        return detail;
    }

    /** Counts down the routine's cooldowns. */
    public void tickCooldowns() {
        if (actionCooldown > 0) {
            actionCooldown--;
        }
        if (knockbackGrace > 0) {
            knockbackGrace--;
        }
        if (lockTicks > 0) {
            lockTicks--;
        }
        if (jumpCooldown > 0) {
            jumpCooldown--;
        }
    }

    /**
     * Stows the lance and resets the joust once the living bot no longer
     * rides a horse.
     */
    public void tickLance() {
        // Nothing to do while dead or still riding a horse.
        if (!bot.isAlive() || bot.vehicle() instanceof GameHorse ridden && ridden.isHorse()) {
            return;
        }
        if (lanceRaisedTicks > 0 || runoutTicks > 0 || GearScoring.isSpear(bot.getItem(EquipSlot.HAND))) {
            stowLance();
            resetJoust();
        }
    }

    /** Records a hit while the lance is raised. */
    public void onLanceHit() {
        // Hits while the lance is down do not count.
        if (lanceRaisedTicks > 0) {
            lanceHit = true;
        }
    }

    /**
     * Rides toward a far goal: finds, tames, saddles and mounts a horse, or
     * dismounts when riding is blocked or not wanted.
     *
     * @return {@code true} when the horse routine consumed this tick's movement
     */
    public boolean handle(GameLiving target, Vec3 goal) {
        var vehicle = bot.vehicle();
        if (bot.isHorseRidingBlocked()) {
            if (vehicle instanceof GameHorse h && h.isHorse()) {
                dismount(h);
            }
            resetTarget();
            return false;
        }
        if (bot.settings().allowHorse.on()
                && bot.progression().phase() >= 4
                && goal != null
                && (target == null || !target.isDead())) {
            if (vehicle instanceof GameHorse mounted && mounted.isHorse()) {
                return handleMounted(mounted, target, goal);
            }
            Vec3 p = bot.pos();
            // Within 32 blocks of the goal horizontally, walking is preferred and no horse is
            // sought.
            if (Math.hypot(p.x() - goal.x(), p.z() - goal.z()) <= MOUNT_START_DISTANCE) {
                resetTarget();
                return false;
            }
            GameHorse horse = findCandidate(goal);
            if (horse == null) {
                resetTarget();
                return false;
            }
            if (bot.combat().isBlocking()) {
                bot.combat().stopBlock();
            }
            double dist = bot.distanceTo(horse);
            if (dist > INTERACT_RANGE) {
                moveToward(horse.position(), horse);
                return true;
            }
            bot.motor().stopWalk();
            bot.lookAt(horse.eyePosition());
            // An untamed horse is mounted anyway; the taming itself runs in tameTick while riding.
            if (!horse.isTamed()) {
                if (actionCooldown <= 0) {
                    mount(horse);
                }
                return true;
            }
            if (!hasSaddle(horse)) {
                trySaddle(horse);
            }
            // trySaddle sets an 8-tick cooldown, so mounting waits at least that long after
            // saddling.
            if (!bot.isRiding() && actionCooldown <= 0) {
                mount(horse);
            }
            return true;
        }
        if (vehicle instanceof GameHorse h && h.isHorse()) {
            dismount(h);
            actionCooldown = Math.max(actionCooldown, 10);
        }
        return false;
    }

    /**
     * The riding half of {@link #handle}: dismount near the goal, tame, saddle,
     * then joust or steer toward the goal; a horse that stays stuck is given up.
     */
    private boolean handleMounted(GameHorse horse, GameLiving target, Vec3 goal) {
        // While jousting, the dismount distance is not checked, so the bot stays mounted near the
        // goal.
        boolean lanceOn = target != null && useLance(horse, target);
        if (!lanceOn && bot.distanceTo(goal) <= DISMOUNT_DISTANCE) {
            dismount(horse);
            // Blocks riding so the next handle call does not remount right away.
            bot.blockHorseRidingForSeconds(60);
            resetTarget();
            actionCooldown = Math.max(actionCooldown, 10);
            return false;
        }
        targetHorse = horse.uuid();
        lockTicks = 120;
        bot.manager().takeHorseControl(bot, horse);
        bot.motor().stopWalk();
        if (!horse.isTamed()) {
            tameTick(horse);
            return true;
        }
        // The next unmounted tick sees the missing saddle, saddles via trySaddle and then
        // remounts.
        if (!hasSaddle(horse)) {
            /* Bare-backed: step down and hold a saddle to put it on. */
            dismount(horse);
            bot.setItem(EquipSlot.HAND, GameItem.of(Items.SADDLE));
            actionCooldown = Math.max(actionCooldown, 10);
            return true;
        }
        if (lanceOn) {
            joust(horse, target);
        } else {
            stowLance();
            steer(horse, goal, true);
        }
        // A horse stuck for 60 ticks is marked, so eligible skips it while the mark lasts.
        if (noMoveTicks >= 60) {
            bot.manager().markHorseInaccessible(horse, 600);
            dismount(horse);
            resetTarget();
            actionCooldown = Math.max(actionCooldown, 10);
            return false;
        }
        return true;
    }

    private void tameTick(GameHorse horse) {
        // A different horse restarts the taming count.
        if (!horse.uuid().equals(untamedHorse)) {
            untamedHorse = horse.uuid();
            untamedTicks = 0;
        }
        untamedTicks++;
        // For example, 30 of 60 ticks shows "taming 50%".
        detail = "taming " + (untamedTicks * 100 / TAME_TICKS) + "%";
        if (untamedTicks >= TAME_TICKS) {
            horse.setRearing(false);
            horse.setDomestication(horse.maxDomestication());
            horse.setTamed(true);
            horse.world().spawnParticle(Particle.HEART, horse.position().add(0.0, 1.5, 0.0), 7, 0.5, 0.5, 0.5, 1.0);
            untamedHorse = null;
            untamedTicks = 0;
            actionCooldown = Math.max(actionCooldown, 10);
            return;
        }
        /* Every 20 ticks: rear, then turn to a random side. */
        int phase = untamedTicks % 20;
        if (phase == 1) {
            horse.setRearing(true);
            horse.world().playSound(horse.position(), Sounds.ENTITY_HORSE_ANGRY, SoundCategory.NEUTRAL, 1.0f, 1.0f);
        } else if (phase == 12) {
            horse.setRearing(false);
            float yaw = horse.yaw() + (float) ThreadLocalRandom.current().nextDouble(-35.0, 35.0);
            horse.setRotation(yaw, 0.0f);
            horse.setBodyYaw(yaw);
        }
    }

    private static boolean hasSaddle(GameHorse horse) {
        GameItem saddle = horse.saddle();
        return saddle != null && saddle.type() == Items.SADDLE;
    }

    private void mount(GameHorse horse) {
        if (horse.addPassenger(bot.entity())) {
            horse.world().playSound(horse.position(), Sounds.ENTITY_HORSE_SADDLE, SoundCategory.NEUTRAL, 0.5f, 1.0f);
        }
        noMoveTicks = 0;
        lastSetVelocity = null;
        actionCooldown = 10;
    }

    private void dismount(GameHorse horse) {
        horse.removePassenger(bot.entity());
        bot.manager().releaseHorse(horse);
        bot.motor().stopWalk();
        noMoveTicks = 0;
        lastSetVelocity = null;
        stowLance();
        resetJoust();
    }

    /*
     * Puts a saddle on the horse: a saddle is held in the hand for the swing,
     * and the preferred main-hand item is restored two ticks later.
     */
    private void trySaddle(GameHorse horse) {
        if (actionCooldown > 0) {
            return;
        }
        bot.setItem(EquipSlot.HAND, GameItem.of(Items.SADDLE));
        bot.swing();
        horse.setSaddle(GameItem.of(Items.SADDLE));
        horse.world().playSound(horse.position(), Sounds.ENTITY_HORSE_SADDLE, SoundCategory.NEUTRAL, 0.5f, 1.0f);
        actionCooldown = 8;
        // Two ticks gives the swing time with the saddle shown. The hand is only restored if the
        // bot is still alive then.
        Platform.server().runLater(() -> {
            if (bot.isAlive()) {
                bot.inventory().restorePreferredMainHand();
            }
        }, 2L);
    }

    /*
     * Steers the horse toward the target by hand: turns it with a capped turn
     * rate, adds an acceleration estimated from its speed, the ground friction
     * or water, jumps when needed, caps the horizontal speed and sets the
     * velocity directly.
     */
    private void steer(GameHorse horse, Vec3 chaseTarget, boolean usePlanner) {
        Navigator nav = bot.brain().navigator();
        Vec3 navTarget = chaseTarget;
        if (usePlanner && bot.settings().pathMode.get().usesPlanner()) {
            Vec3 wp = nav.waypoint(chaseTarget);
            if (wp != null) {
                navTarget = wp;
            }
        }
        horse.setEatingGrass(false);
        horse.setEating(false);
        Place hl = horse.place();
        Vec3 current = horse.velocity();
        // Stalled only when the velocity is unchanged since the last set and that set velocity was
        // not near zero (horizontal speed above 1.0e-4). A horse standing still never counts as
        // stalled.
        boolean stalled = lastSetVelocity != null && sameVelocity(current, lastSetVelocity)
                && lastSetVelocity.x() * lastSetVelocity.x() + lastSetVelocity.z() * lastSetVelocity.z() > 1.0e-8;
        Vec3 to = new Vec3(navTarget.x() - hl.x(), 0.0, navTarget.z() - hl.z());
        // Velocity is in blocks per tick; times 20 gives blocks per second.
        detail = String.format(Locale.ROOT, "horse at %.1f blocks/s, next point at %.1f (dy %.1f)%s%s%s",
                Math.hypot(current.x(), current.z()) * 20.0,
                to.length(),
                navTarget.y() - hl.y(),
                noMoveTicks > 0 ? ", stuck " + noMoveTicks : "",
                stalled ? ", no physics" : "",
                bot.mining().isMining() ? ", digging" : "")
                + (TEST_DETAIL
                    ? " ticks=" + horse.ticksLived() + " chunk="
                        + hl.world().chunkLoadLevel(hl.blockX() >> 4, hl.blockZ() >> 4)
                        + " ai=" + horse.isAware()
                    : "");
        if (stalled) {
            /* The horse still has exactly the velocity set last tick: its
             * physics did not run, so count it as stuck. */
            noMoveTicks++;
            return;
        }
        // Within 0.3 blocks of the point horizontally: nothing to steer toward.
        if (to.lengthSqr() < 0.09) {
            noMoveTicks = 0;
            return;
        }
        bot.lookAt(navTarget.add(0.0, 1.2, 0.0));
        if (horse.noDamageTicks() > 10) {
            knockbackGrace = 12;
        }
        /* Recently hit: do not steer and do not count as stuck. */
        if (knockbackGrace > 0) {
            noMoveTicks = 0;
            // Forget the set velocity so the knockback's velocity is not compared as a stall.
            lastSetVelocity = null;
            return;
        }
        horse.setRearing(false);
        float delta = Bot.wrapDegrees(to.normalize().yaw() - hl.yaw());
        // The turn is capped at 30 degrees per tick, so a full reversal takes six ticks.
        float yaw = hl.yaw() + Math.max(-MAX_TURN_PER_TICK, Math.min(MAX_TURN_PER_TICK, delta));
        horse.setRotation(yaw, 0.0f);
        horse.setBodyYaw(yaw);
        /* Slow down while the target is well behind the horse. */
        double forward = Math.cos(Math.toRadians(delta)) <= -0.35 ? 0.45 : 1.0;
        double horizontalSpeed = Math.hypot(current.x(), current.z());
        // Below 0.05 blocks per tick (1 block/s) the horse counts as stuck. Any faster tick resets
        // the count.
        noMoveTicks = horizontalSpeed < 0.05 ? noMoveTicks + 1 : 0;
        boolean onGround = horse.isOnGround();
        boolean inWater = horse.isInWater();
        double accel;
        if (inWater) {
            accel = 0.02;
        } else if (onGround) {
            float friction = hl.world().type(hl.add(0.0, -0.5, 0.0).blockPos()).slipperiness();
            // The divisor 0.216 is 0.6 cubed, so a block with slipperiness 0.6 gives a factor of 1
            // and the default speed 0.225 adds 0.225 × 0.98 ≈ 0.22 blocks per tick. Slipperier
            // blocks give less push per tick.
            accel = movementSpeed(horse) * 0.98 * (0.216 / (friction * friction * friction));
        } else {
            accel = movementSpeed(horse) * 0.98 * 0.1;
        }
        accel *= forward;
        double rad = Math.toRadians(yaw);
        // Unit heading vector for the yaw: 0 degrees points to +z, 90 degrees to -x.
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        Vec3 v = current.add(fx * accel, 0.0, fz * accel);
        if (onGround && !inWater && jumpCooldown <= 0
                && shouldJump(horse, hl, navTarget, to, fx, fz)) {
            // The jump replaces the vertical speed with the horse's jump strength and adds a
            // forward push of 0.4, scaled down while turning back.
            v = v.withY(horse.jumpStrength()).add(fx * 0.4 * forward, 0.0, fz * 0.4 * forward);
            horse.world().playSound(hl.pos(), Sounds.ENTITY_HORSE_JUMP, SoundCategory.NEUTRAL, 0.4f, 1.0f);
            jumpCooldown = 10;
        }
        if (inWater) {
            /* Swimming upward instead of sinking to the floor. */
            v = v.withY(Math.min(v.y() + 0.04, 0.3));
        }
        // The cap is 1.5 blocks per tick, 30 blocks/s in the detail line.
        double h = Math.hypot(v.x(), v.z());
        if (h > MAX_HORIZONTAL_SPEED) {
            v = new Vec3(v.x() / h * MAX_HORIZONTAL_SPEED, v.y(), v.z() / h * MAX_HORIZONTAL_SPEED);
        }
        horse.setVelocity(v);
        // Kept so the next tick can tell whether the horse's physics ran.
        lastSetVelocity = v;
    }

    /* ----- lancing from horseback ----- */

    private boolean useLance(GameHorse horse, GameLiving target) {
        if (!bot.settings().allowSpear.on() || lanceMisses >= LANCE_MAX_MISSES) {
            return false;
        }
        if (Math.abs(target.position().y() - horse.position().y()) > LANCE_MAX_DY) {
            return false;
        }
        // Non-players can always be lanced. Players only when respectPvp is off or the PVP rule is
        // not explicitly false; a missing rule value allows it.
        return !(target instanceof GamePlayer) || !bot.settings().respectPvp.on()
                || !Boolean.FALSE.equals(target.world().gameRule(GameRule.PVP));
    }

    /**
     * A charge: steer at the target, raise the lance in time, end the pass on a
     * hit or once past the target, then ride on before turning back.
     */
    private void joust(GameHorse horse, GameLiving target) {
        holdLance();
        Place hl = horse.place();
        if (runoutTicks > 0) {
            runoutTicks--;
            // The run-out point is steered at directly, at the horse's own height, without the
            // planner.
            steer(horse, new Vec3(runoutX, hl.y(), runoutZ), false);
            if (noMoveTicks > 5) {
                /* Dead end mid-turn: forget the run-out, rebuild the approach. */
                runoutTicks = 0;
            }
            // Appended after steer, which rewrites the detail line.
            detail = detail + ", passing";
            return;
        }
        Vec3 tp = target.position();
        steer(horse, tp, true);
        double yawRad = Math.toRadians(hl.yaw());
        double fx = -Math.sin(yawRad);
        double fz = Math.cos(yawRad);
        double dx = tp.x() - hl.x();
        double dz = tp.z() - hl.z();
        double dist = Math.hypot(dx, dz);
        // Cosine between the horse's heading and the direction to the target: 1 straight ahead,
        // negative behind. A target right under the horse counts as ahead.
        double facing = dist < 1.0e-3 ? 1.0 : (dx * fx + dz * fz) / dist;
        if (lanceRaisedTicks > 0) {
            lanceRaisedTicks++;
            bot.lookAt(tp.add(0.0, target.height() * 0.5, 0.0));
            detail = detail + ", lance raised";
            // A pass ends on a hit, or once the target is behind the horse (negative facing) and
            // within 5 blocks.
            if (lanceHit || (facing < 0.0 && dist < 5.0)) {
                endPass(hl, fx, fz);
                return;
            }
            // lowerLance clears the raised count, so the next tick goes back to the charge check.
            if (lanceRaisedTicks > LANCE_MAX_RAISED_TICKS) {
                /* Raised too long: lower the lance and count a miss. */
                lowerLance();
                lanceMisses++;
            } else if (!bot.entity().hasActiveItem()) {
                // Item use ended while the lance should be up: start it again.
                raiseLance();
            }
            return;
        }
        Vec3 v = horse.velocity();
        // The 0.05 floor keeps the time estimate finite. A horse at rest sees dist / 0.05, which
        // is 20 ticks per block.
        double speed = Math.max(Math.hypot(v.x(), v.z()), 0.05);
        /* The charge: raise early enough that the lance is ready on arrival. */
        if (facing > 0.8 && dist / speed <= lanceDelay + LANCE_RAISE_MARGIN) {
            raiseLance();
        }
    }

    private void endPass(Place hl, double fx, double fz) {
        // A hit clears the miss count. A missed pass adds one, and after three misses in a row
        // useLance turns the lance off until resetJoust runs on leaving the horse.
        lanceMisses = (lanceHit ? 0 : lanceMisses + 1);
        lanceHit = false;
        lowerLance();
        // The run-out point lies 12 blocks further along the current heading.
        runoutX = hl.x() + fx * 12.0;
        runoutZ = hl.z() + fz * 12.0;
        runoutTicks = LANCE_RUNOUT_TICKS;
    }

    /* Starts using the spear held in the main hand. */
    private void raiseLance() {
        BotBody me = bot.entity();
        if (me == null || !GearScoring.isSpear(bot.getItem(EquipSlot.HAND))) {
            return;
        }
        me.ensureAttribute(Attr.ATTACK_DAMAGE, 1.0);
        me.startUsingItem(EquipSlot.HAND);
        // An already raised lance keeps its count.
        lanceRaisedTicks = Math.max(lanceRaisedTicks, 1);
    }

    private void lowerLance() {
        BotBody me = bot.entity();
        if (me != null && me.hasActiveItem() && GearScoring.isSpear(me.activeItem())) {
            me.clearActiveItem();
        }
        lanceRaisedTicks = 0;
    }

    private void stowLance() {
        lowerLance();
        if (GearScoring.isSpear(bot.getItem(EquipSlot.HAND))) {
            bot.inventory().restorePreferredMainHand();
        }
    }

    private void resetJoust() {
        lanceRaisedTicks = 0;
        lanceHit = false;
        lanceMisses = 0;
        runoutTicks = 0;
    }

    /* Puts the phase's lance in the main hand unless the bot is mining or eating. */
    private void holdLance() {
        if (bot.mining().isMining() || bot.survival().isEating()) {
            return;
        }
        GameItem l = lanceForPhase();
        // The hand is set only when it differs, and it gets a copy rather than the cached lance.
        if (!l.isSimilar(bot.getItem(EquipSlot.HAND))) {
            bot.setItem(EquipSlot.HAND, l.copy());
        }
    }

    /**
     * The spear matching the progression phase, with Sharpness II from phase 8.
     * The charge delay comes from the built lance itself.
     */
    private GameItem lanceForPhase() {
        int phase = bot.progression().phase();
        // The handle call only goes on from phase 4: stone for phase 4, iron for 5–6, diamond for
        // 7–11 and netherite from 12.
        if (phase != lancePhase) {
            var m = phase >= 12 ? Items.NETHERITE_SPEAR
                : phase >= 7 ? Items.DIAMOND_SPEAR
                : phase >= 5 ? Items.IRON_SPEAR
                : Items.STONE_SPEAR;
            lance = GameItem.of(m);
            if (phase >= 8) {
                lance.addEnchant(Enchant.SHARPNESS, 2);
            }
            int delay = lance.chargeDelayTicks();
            // A negative charge delay falls back to 12 ticks.
            lanceDelay = delay < 0 ? DEFAULT_LANCE_DELAY : delay;
            lancePhase = phase;
        }
        return lance;
    }

    /**
     * Jump when stuck, when the next point is a step up close by, or when a
     * gap that is not liquid lies ahead; never toward a point below.
     */
    private boolean shouldJump(GameHorse horse, Place hl, Vec3 navTarget, Vec3 to,
                               double fx, double fz) {
        if (to.lengthSqr() <= 1.0) {
            /* Already at the point: no jump. */
            return false;
        }
        if (noMoveTicks >= 4) {
            return true;
        }
        // A close point more than a block up: jump onto it.
        if (navTarget.y() > hl.y() + 1.15 && to.lengthSqr() < 9.0) {
            return true;
        }
        if (navTarget.y() < hl.y() - 0.5) {
            return false;
        }
        /* A two-block gap ahead that is not liquid: jump over it. */
        var ahead = hl.world().block(hl.add(fx * 1.2, -0.5, fz * 1.2).blockPos());
        var ahead2 = ahead.relative(0, -1, 0);
        return ahead.isPassable() && ahead2.isPassable()
            && !ahead.isLiquid() && to.lengthSqr() > 4.0;
    }

    private static boolean sameVelocity(Vec3 a, Vec3 b) {
        return Math.abs(a.x() - b.x()) < 1.0e-6
            && Math.abs(a.y() - b.y()) < 1.0e-6
            && Math.abs(a.z() - b.z()) < 1.0e-6;
    }

    private static double movementSpeed(GameHorse horse) {
        // 0.225 is used when the horse has no movement speed value.
        return horse.attribute(Attr.MOVEMENT_SPEED, 0.225);
    }

    /**
     * A usable horse near the straight line to the goal; locks onto it for a
     * few seconds so the bot does not change its mind while walking.
     */
    private GameHorse findCandidate(Vec3 goal) {
        // While the lock lasts, the locked horse is kept even if another has a shorter detour.
        if (targetHorse != null && lockTicks > 0
                && Platform.server().entity(targetHorse) instanceof GameHorse locked && locked.isHorse()) {
            if (eligible(locked)) {
                return locked;
            }
        }
        Vec3 me = bot.pos();
        double direct = me.distanceTo(goal);
        GameHorse best = null;
        // Only horses adding under 16 blocks to the trip qualify. Example: with the goal 100
        // ahead, a horse 30 ahead and 10 aside costs 31.6 + 70.7 - 100 ≈ 2.3.
        double bestDetour = MAX_DETOUR;
        for (var e : bot.world().nearbyEntities(bot.pos(), SEARCH_RADIUS, SEARCH_RADIUS, SEARCH_RADIUS)) {
            if (!(e instanceof GameHorse h) || !h.isHorse() || !eligible(h)) {
                continue;
            }
            Vec3 hp = h.position();
            double detour = me.distanceTo(hp) + hp.distanceTo(goal) - direct;
            if (detour < bestDetour) {
                bestDetour = detour;
                best = h;
            }
        }
        if (best != null) {
            targetHorse = best.uuid();
            lockTicks = 120;
        }
        return best;
    }

    private boolean eligible(GameHorse h) {
        if (h == null || h.isDead() || !h.isAdult() || bot.manager().isHorseInaccessible(h)) {
            return false;
        }
        // A horse is free only with no riders, or with the bot as its first rider.
        return h.passengers().isEmpty() || h.passengers().getFirst() == bot.entity();
    }

    private void moveToward(Vec3 target, GameHorse horse) {
        Navigator nav = bot.brain().navigator();
        boolean hasPath = false;
        Vec3 dest = target;
        if (bot.settings().pathMode.get().usesPlanner()) {
            // A parkour move in progress is finished before anything else.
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
        bot.brain().dumbStarMove(dest, hasPath, horse);
    }

    private void resetTarget() {
        targetHorse = null;
        lockTicks = 0;
        // Also clears the stuck count, so a new horse starts fresh.
        noMoveTicks = 0;
    }
}
