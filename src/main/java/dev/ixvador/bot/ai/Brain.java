package dev.ixvador.bot.ai;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotGroup;
import dev.ixvador.bot.Modes;
import dev.ixvador.bot.ability.PearlAbility;
import dev.ixvador.bot.perception.Knowledge;
import dev.ixvador.bot.perception.PerceptionTuning;
import dev.ixvador.bot.perception.PlayerTravel;
import dev.ixvador.bot.perception.Sighting;
import dev.ixvador.bot.perception.Vision;
import dev.ixvador.config.Settings;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.Dimension;
import dev.ixvador.platform.EntityKind;
import dev.ixvador.platform.EntityTrait;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GameMob;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.RayHit;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The brain. Each tick it resolves a target, lets the things that take the walker over (stabilising,
 * eating, suffocation, idle rings) run first, then picks between searching, fleeing, ranged combat,
 * melee, building and walking, and records a state for HUDs.
 */
public final class Brain {

    private static final double SEPARATION_RADIUS = 3.0;

    /** When this property is set, the horse routine may also ride at an enemy bot, not only a seen player. */
    private static final boolean HORSE_ANY_TARGET = Boolean.getBoolean("ixvador.teste.cavalo");

    private final Bot bot;
    private final Navigator navigator;
    private final Towering towering;
    private final dev.ixvador.bot.mobility.MlgClutch mlg;
    private final dev.ixvador.bot.mobility.HorseRoutine horse;
    private final dev.ixvador.bot.mobility.BoatRoutine boat;
    private final dev.ixvador.bot.mobility.ElytraFlight elytra;
    private final BuildRange buildRange = new BuildRange();
    private final Search search;

    /** Where pillar building is aimed: the target's known position or a tower top. */
    private Vec3 buildGoal;
    /** True while {@link #runAI} is chasing a target it currently can't see. */
    private boolean pursuePlayer;

    /** The portal currently stood in, and the tick the bot entered it. */
    private Vec3 portalOf;
    private int portalSince;
    /** Ticks spent digging down toward an unseen player. */
    private int digTicks;
    /** The walker held its ground at a cliff edge this tick instead of walking off it. */
    private boolean heldAtEdge;
    /** Ticks left in which knockback pauses the AI. */
    private int knockbackTicks;
    private int lavaExposureTicks;
    /** Ticks until the next ender pearl may be thrown. */
    private int pearlCooldown;
    /** Nearby opposing bot, refreshed every 10 ticks. */
    private Bot cachedEnemyBot;
    private int dimensionStuckTimer;
    private boolean teleporting;
    private int stabilizeTicks;

    /** Cooldown between automatic redistributions. */
    private int redistributionCooldown;

    /** Temporary waypoint around a local blocker while not following a planned path. */
    private Vec3 detourPos;
    private int detourTimer;

    private boolean stuckMiningMode;
    private Vec3 lastStuckCheckPos = Vec3.ZERO;
    private long lastStuckCheckTick;
    private int strafeTimer;
    private int strafeDirection;
    private long lastSafetySneakTick;
    /** Ticks until another bounded pre-fight bow/crossbow roll is allowed. */
    private int nonHitBowRollCooldown;
    /** Sneaky Play state: the bot sneaks while an unseen player approaches. */
    private boolean sneakyMode;
    private int sneakyIdleTimer;
    private Vec3 sneakyIdleTarget;
    private dev.ixvador.platform.GameEntity sneakyLookTarget;
    private int sneakyWindowTimer;
    private boolean sneakyChance;
    private int sneakyBehavior = -1;
    private Vec3 lastTargetPos;
    /** State key HUDs read; redrawn as the brain crosses branches. */
    private String state = "none";
    /** Who the tick is working against, when there is one a menu/HUD row should point at. */
    private String stateTarget = "";
    /** Free text that belongs to the state (e.g. seconds since a clue was seen). */
    private String stateDetail = "";

    public Brain(Bot bot) {
        this.bot = bot;
        this.navigator = new Navigator(bot);
        this.towering = new Towering(bot);
        this.mlg = new dev.ixvador.bot.mobility.MlgClutch(bot);
        this.horse = new dev.ixvador.bot.mobility.HorseRoutine(bot);
        this.boat = new dev.ixvador.bot.mobility.BoatRoutine(bot);
        this.elytra = new dev.ixvador.bot.mobility.ElytraFlight(bot);
        this.search = new Search(bot);
    }

    public String state() {
        return state;
    }

    /** Who the current state is about &mdash; a name, empty when nobody is. */
    public String stateTarget() {
        return stateTarget;
    }

    /** Free text belonging to the state. Empty when there is nothing to say. */
    public String stateDetail() {
        return stateDetail;
    }

    private void state(String s) {
        state(s, "", "");
    }

    private void state(String s, String target, String detail) {
        state = s;
        stateTarget = target;
        stateDetail = detail;
    }

    public Navigator navigator() {
        return navigator;
    }

    public dev.ixvador.bot.mobility.MlgClutch mlg() {
        return mlg;
    }

    public dev.ixvador.bot.mobility.BoatRoutine boat() {
        return boat;
    }

    public dev.ixvador.bot.mobility.HorseRoutine horse() {
        return horse;
    }

    private Settings settings() {
        return bot.settings();
    }

    /** Whether towering blocks may be placed toward the current target's build goal right now. */
    public boolean canPlaceToweringBlocksNearTarget() {
        dev.ixvador.platform.GamePlayer target = bot.target();
        if (target == null || !settings().allowTowering.on()) return false;
        // Whenever the distance comes back infinite, the range record is cleared, so a later
        // finite distance starts afresh.
        if (bot.horizontalDistanceTo(target) == Double.POSITIVE_INFINITY) {
            buildRange.clear();
            return false;
        }
        if (buildGoal == null) return false;
        double horizontal = Math.hypot(buildGoal.x() - bot.pos().x(),
                buildGoal.z() - bot.pos().z());
        // The horizontal gap is measured to the build goal, not to the target itself.
        return buildRange.allows(target.uuid(), horizontal, Platform.server().currentTick());
    }

    public void onTargetChanged() { buildRange.clear(); }

    private void endBuildWithoutTarget() {
        if (bot.horizontalDistanceTo(bot.target()) == Double.POSITIVE_INFINITY) {
            buildRange.clear(); bot.endPillarBuild();
        }
    }

    /** Records a build block placed for the current target. */
    public void noteBuildBlockPlaced() {
        dev.ixvador.platform.GamePlayer target = bot.target();
        if (target != null) {
            buildRange.placed(target.uuid(), Platform.server().currentTick());
        }
    }

    /** Whether building toward this target should carry on. */
    boolean keepsBuildingFor(dev.ixvador.platform.GamePlayer target) {
        return target != null
                && settings().allowTowering.on()
                && bot.horizontalDistanceTo(target) < Double.POSITIVE_INFINITY
                && buildRange.keeps(target.uuid(), Platform.server().currentTick());
    }

    private boolean plannerEnabled() {
        return settings().pathMode.get().usesPlanner();
    }

    public void onKnockback() {
        // 10 ticks of paused AI. Mining is cancelled so the knocked-back bot doesn't keep breaking
        // a block it moved away from.
        knockbackTicks = 10;
        bot.mining().cancel();
    }

    public boolean isTeleporting() {
        return teleporting;
    }

    /**
     * True when the target is in another dimension and neither its departure portal nor a way back
     * from this dimension can be followed.
     */
    public boolean strandedFrom(dev.ixvador.platform.GamePlayer target) {
        dev.ixvador.platform.GameWorld world = bot.world();
        if (target == null || world == null || target.world().id().equals(world.id())) return false;
        PlayerTravel.Departure departure = bot.manager().travel().departureFrom(
                target.uuid(), world.id());
        // The departure portal is followable only if the target left through a portal that still
        // stands in this world.
        boolean followable = departure != null && departure.viaPortal()
                && Search.portalStands(world, Vec3.bottomCenter(departure.portal()));
        Bot.WayBack wayBack = bot.wayBack(world);
        // Stranded also needs no usable way back: a missing record, a portal that no longer
        // stands, or an unloaded back world.
        return !followable && (wayBack == null
                || !Search.portalStands(world, wayBack.portal())
                || Platform.server().world(wayBack.backWorld()) == null);
    }

    public void setTeleporting(boolean teleporting) {
        this.teleporting = teleporting;
        // Leaving the teleport restarts the 20-tick wait before another dimension change is
        // requested.
        if (!teleporting) dimensionStuckTimer = 0;
    }

    public void forceRedistributeWithDelay(int ticks) {
        this.redistributionCooldown = ticks;
    }

    public void startPostTeleportStabilization() {
        buildRange.clear();
        search.reset();
        bot.cancelPendingPillar();

        // Math.max keeps a longer stabilisation already pending from being cut short.
        stabilizeTicks = Math.max(stabilizeTicks, 15);
        bot.motor().stopWalk();
        bot.motor().setSprinting(false);
        bot.motor().setVelocity(Vec3.ZERO);
        clearSwimStateIfDry();
    }

    public void tick() {
        endPortalVisitOutside();
        endBuildWithoutTarget();
        bot.combat().tickTridentPickup();
        bot.combat().tickLavaCleanup();

        // While an ability holds the bot, perception still updates but every cooldown here is
        // frozen.
        if (bot.capacityLocked()) {
            state("ability");
            bot.perception().tick(bot.target());
            bot.manager().tactics().tickControlled(bot);
            return;
        }
        tickLavaPearl();
        if (pearlCooldown > 0) pearlCooldown--;
        if (nonHitBowRollCooldown > 0) nonHitBowRollCooldown--;

        horse.tickCooldowns();
        horse.tickLance();
        boat.tickCooldowns();
        mlg.tick(navigator);

        // Cooldowns and the MLG clutch tick even for a dead bot. The AI doesn't.
        if (!bot.isAlive()) return;
        // During knockback the AI pauses, but the cooldowns above still count down.
        if (knockbackTicks > 0) {
            knockbackTicks--;
            state("knockback");
            return;
        }

        runAI();
    }

    /** Forgets the portal visit once the bot no longer touches a portal. */
    private void endPortalVisitOutside() {
        dev.ixvador.platform.GameWorld world = bot.world();
        if (portalOf == null
                || world == null
                || Search.portalTouching(world, bot.pos(), bot.height()) == null) {
            portalOf = null;
        }
    }

    /**
     * Counts ticks spent deep in lava and throws an escape pearl at a random standing spot once
     * the cooldown allows. Out of lava the count decays by one per tick.
     */
    private void tickLavaPearl() {
        // Only while actually submerged in lava, not merely touching it.
        if (bot.isInLava() && deepInLava()) {
            lavaExposureTicks++;
            if (pearlCooldown <= 0 && PearlAbility.canUsePearl(bot)) {
                Pos safeSpot = findSafeNetherSpot();
                if (safeSpot != null) {
                    PearlAbility.throwPearlArc(bot, Vec3.center(safeSpot));
                    // Example with a multiplier of 1: 1200 plus a value from -100 to 100 gives
                    // 1100 to 1300 ticks before the next pearl.
                    pearlCooldown = (int) (1200 * pearlMultiplier()) + ThreadLocalRandom.current().nextInt(201) - 100;
                }
            }
        } else if (lavaExposureTicks > 0) {
            lavaExposureTicks--;
        }
    }

    /** Lava in the feet block or the eye block. */
    private boolean deepInLava() {
        dev.ixvador.platform.GameWorld w = bot.world();
        return WorldUtil.isLava(w, bot.blockPos()) || WorldUtil.isLava(w, bot.eyePos().toPos());
    }

    private double pearlMultiplier() {
        return bot.progression().pearlCooldownMultiplier() * settings().pearlCooldownMult.value();
    }

    private void runAI() {
        // ---- 1. Resolve the player target, and draw every sense once ----
        GamePlayer playerTarget = bot.manager().resolvePlayerTarget(bot);
        // The resolved target is recorded before any fallback replaces it.
        if (playerTarget != null) bot.setTargetPlayer(playerTarget.uuid());

        // Elytra flight follows this resolved target, not the fallback.
        GamePlayer chosenTarget = playerTarget;
        if (playerTarget == null || playerTarget.isDead()) {
            playerTarget = bot.manager().isTrackingPlayers(bot) ? bot.fallbackTarget() : null;
        }
        bot.perception().tick(playerTarget);
        Knowledge know = bot.perception().about(playerTarget);
        // The build goal is recalculated every tick, so it vanishes as soon as the position is
        // unknown.
        buildGoal = playerTarget != null && know.knowsPosition() ? know.pos() : null;

        // ---- 2. The things that take the walker over ----
        if (stabilizeTicks > 0) {
            stabilizeTicks--;
            state("stabilizing");
            bot.motor().stopWalk();
            bot.motor().setSprinting(false);
            // Upward velocity is cancelled on land so a teleport doesn't launch the bot. In water
            // it is kept.
            if (!bot.isInWater() && bot.velocity().y() > 0) {
                bot.motor().setVelocity(bot.velocity().withY(0));
            }
            clearSwimStateIfDry();
            return;
        }

        if (bot.survival().isBusy()) {
            state(bot.survival().isEating() ? "eating" : "extinguishing");
            bot.motor().stopWalk();
            return;
        }

        if (escapeSuffocation()) {
            state("suffocating");
            return;
        }

        // Idle behaviour (waiting in a ring, countdown) owns the whole tick while it runs.
        IdleBehavior idle = bot.idle();
        if (idle != null && idle.tick()) {
            state(bot.manager().rings().isCounting(bot) ? "countdown" : "waiting-in-ring");
            return;
        }

        // ---- 3. Orders ----
        BotGroup group = bot.group();
        boolean escaping = group != null && group.role() == Modes.BotRole.ESCAPE;

        // Elytra flight only follows the resolved player target, and never while escaping.
        Knowledge flyFor = !escaping && chosenTarget != null
                ? bot.perception().about(chosenTarget) : null;
        elytra.tick(flyFor == null ? null : chosenTarget,
                flyFor == null ? null : flyFor.pos(),
                bot.perception().bearing());

        GamePlayer seenPlayer = playerTarget != null && know.visible() ? playerTarget : null;

        if (playerTarget != null) {
            // A target in another dimension is always searched for, whatever else is nearby.
            if (!playerTarget.world().equals(bot.world())) {
                pursueUnseen(playerTarget, know, escaping);
                return;
            }
            dimensionStuckTimer = 0;
            teleporting = false;

            handleAutoRedistribution(playerTarget);
            if (!bot.isAlive()) return;

            if (handleSneakyPlay(know)) {
                state("sneaky");
                digTicks = 0;
                return;
            }

            // The offensive pearl only fires when the known position is more than 75 blocks away,
            // and never while escaping.
            if (!escaping && know.knowsPosition() && bot.distanceTo(know.pos()) > 75.0
                    && pearlCooldown <= 0 && PearlAbility.canUsePearl(bot)) {
                handleOffensivePearl(know.pos());
            }
        }

        GameLiving mobTarget = updateMobTarget();
        Bot enemyBot = updateEnemyBot();
        GameLiving enemyBotEntity = enemyBot == null ? null : enemyBot.entity();
        GameLiving active = chooseTarget(playerTarget, know, mobTarget, enemyBotEntity);

        // Nothing to fight, but the chosen target is an unseen player: search for it instead of
        // idling.
        if (active == null && pursuePlayer) {
            pursueUnseen(playerTarget, know, escaping);
            return;
        }

        digTicks = 0;

        if (active == null) {
            horse.handle(null, null);
            state("no-target");
            bot.combat().cancelChargeWithoutTarget();
            if (bot.idle() == null) bot.motor().stopWalk();
            return;
        }
        // HUD name: the player's name, the bot's name, or the mob kind.
        String who = active instanceof GamePlayer p
                ? p.name()
                : (bot.manager().byEntity(active) != null
                        ? bot.manager().byEntity(active).name()
                        : active.kind().name().toLowerCase(java.util.Locale.ROOT));

        if (escaping) {
            state("fleeing", who, "");
            flee(active.position(), plannerEnabled(), active);
            return;
        }

        if (boat.handle()) {
            state(boat.isCrossing() ? "boat-crossing" : "boat");
            return;
        }

        GameLiving horseTarget = seenPlayer;
        if (horseTarget == null && HORSE_ANY_TARGET) horseTarget = enemyBotEntity;
        if (horse.handle(horseTarget, horseTarget == null ? null : horseTarget.position())) {
            state(bot.isRiding() ? "riding" : "getting-horse", who, bot.isRiding() ? horse.detail() : "");
            return;
        }

        double dist = bot.distanceTo(active);
        boolean los = hasFullLineOfSight(active);
        if (active instanceof GamePlayer bowPressureTarget
            && tryTriggerNonHitBowPressure(bowPressureTarget, dist)) {
            state("bow-burst");
            return;
        }
        updateStrafe(dist);
        updateStuckCheck(dist, los);
        // Close or visible again: the stuck-digging mode is dropped.
        if (dist < 4.0 || los) stuckMiningMode = false;

        // ---- 4. Combat ----
        if (bot.combat().handleCrossbowCombat(active, dist)
                || bot.combat().handleTridentCombat(active, dist)
                || bot.combat().handleLavaBucketCombat(active, dist)) {
            state("shooting", who, "");
            return;
        }

        // This check sits after the ranged attacks, so crossbow, trident and lava bucket still
        // fire at low health.
        if (bot.health() <= 6.0F) {
            state("fleeing-low-health");
            bot.combat().stopBlock();
            flee(active.position(), plannerEnabled(), active);
            return;
        }

        if (active instanceof GamePlayer tunnelTarget && forceTunnelForLineOfSight(tunnelTarget, dist, los)) {
            state("tunneling");
            return;
        }

        if (towering.handleSpeedBridging(canPlaceToweringBlocksNearTarget())) {
            state("speed-bridging");
            return;
        }

        if (seenPlayer != null) bot.combat().handleRiskyHitBoost(seenPlayer);

        // Close but walled off, on dry ground: break through the block in the way.
        boolean inFluid = bot.isInWater() || bot.isInLava();
        // Within 4.5 blocks, without sight and on dry ground, the blocking block is mined instead
        // of fought around.
        if (dist < 4.5 && !los && !inFluid && openPassageTo(active)) {
            state("breaking-through", who, "");
            return;
        }

        if (dist < 4.5 && !buildsOnTo(active)) {
            state("fighting", who, "");
            melee(active, dist);
            return;
        }

        if (bot.combat().isBlocking()) bot.combat().stopBlock();

        // Stuck for a while: dig straight toward the player.
        if (stuckMiningMode && active instanceof GamePlayer stuckPlayer) {
            state("stuck-digging");
            bot.mining().executeHardcodedMining(stuckPlayer.position());
            if (bot.isInWater()) {
                bot.motor().setShouldBeSwimming(true);
                bot.setSwimmingPose(true);
                Vec3 c = new Vec3(stuckPlayer.position().x(), bot.pos().y(), stuckPlayer.position().z());
                bot.motor().walk(c.subtract(bot.pos()).normalize());
                if (stuckPlayer.position().y() > bot.pos().y() + 0.5) bot.motor().jump();
            }
            return;
        }

        // A player overhead is climbed to before the generic chase below.
        if (active instanceof GamePlayer high
                && towering.handle(high, high.position(), navigator)) {
            state("towering", who, "");
            return;
        }

        // In water: build up toward a player above, otherwise swim when the water is deep.
        if (bot.isInWater()) {
            if (active instanceof GamePlayer waterPlayer && handleWaterBuilding(waterPlayer)) {
                return;
            }
            swimIfDeep();
        } else {
            bot.motor().setShouldBeSwimming(false);
            bot.setSwimmingPose(false);
        }

        boolean plannerOn = plannerEnabled();
        // An indestructible block on the line to the player's eyes forces the planner on this
        // tick. Stuck mining is dropped because digging won't get through.
        if (!plannerOn && active instanceof GamePlayer blockedPlayer
                && navigator.hasIndestructibleBlockInPath(eyes(blockedPlayer))) {
            plannerOn = true;
            stuckMiningMode = false;
        }
        Vec3 targetLoc = active.position();
        boolean onPath = false;
        if (plannerOn) {
            if (navigator.isParkouring()) { state("parkour"); navigator.executeParkourTick(); return; }

            Vec3 wp = navigator.waypoint(targetLoc);
            if (wp != null) { targetLoc = wp; onPath = navigator.onPath(); }

            Pos boatGoal = navigator.boatCrossingGoal(false);
            if (boatGoal != null) boat.requestCrossing(boatGoal, active, null);
        }

        state(onPath ? "following-path" : "walking-straight",
                who, String.format(java.util.Locale.ROOT, "%.0f", dist));
        dumbStarMove(targetLoc, onPath, active);
        // Separation is applied only when the target is more than 6 blocks away, so it doesn't
        // disturb close fighting.
        if (!stuckMiningMode && !heldAtEdge && bot.distanceTo(active) > 6.0) {
            bot.motor().addVelocity(swarmSeparation());
        }
    }

    private void swimIfDeep() {
        boolean shouldSwim = WorldUtil.isWater(bot.world(), bot.blockPos().above());
        bot.motor().setShouldBeSwimming(shouldSwim);
        if (shouldSwim) bot.motor().setSprinting(true);
        bot.setSwimmingPose(shouldSwim);
    }

    /** Walk to the freshest guess about a player nobody currently sees. */
    private void pursueUnseen(GamePlayer target, Knowledge know, boolean escaping) {
        Search.Goal goal = search.choose(target, know);
        // The dig counter survives only while a DIG goal is being followed and the bot isn't
        // escaping.
        if (goal == null || escaping || goal.kind() != Search.Kind.DIG) digTicks = 0;

        // With no goal and the target in another dimension, ask the manager for a dimension change
        // once this has lasted more than 20 ticks.
        boolean otherWorld = !target.world().equals(bot.world());
        if (goal == null) {
            bot.motor().stopWalk();
            if (otherWorld) {
                state("target-in-other-dimension");
                // The dimension change is requested on the 21st straight goal-less tick, and never
                // while a teleport is in progress.
                if (++dimensionStuckTimer > 20 && !teleporting) {
                    dimensionStuckTimer = 0;
                    bot.manager().requestDimensionChange(target, bot.world());
                }
            } else {
                state("no-target");
            }
            return;
        }
        dimensionStuckTimer = 0;
        String who = target.name();

        if (escaping) {
            state("fleeing", who, "");
            flee(goal.pos(), plannerEnabled(), null);
            return;
        }

        bot.combat().cancelChargeWithoutTarget();
        if (bot.combat().isBlocking()) bot.combat().stopBlock();

        // Only portal goals keep the portal visit.
        if (goal.kind() != Search.Kind.PORTAL && goal.kind() != Search.Kind.WAY_BACK) portalOf = null;

        switch (goal.kind()) {
            case PORTAL, WAY_BACK -> {
                if (goThroughPortal(goal)) return;
            }
            case CLUE -> {
                // Until the bot is within 3 blocks of the clue, or while there is no sighting, it
                // just walks to the clue.
                if (!clueReached(goal.pos()) || know.sighting() == null) { /* walk */ }
                else if (know.state() == Knowledge.State.LAST) {
                    // A reached clue in state LAST is dismissed, so the search moves on to the
                    // next guess.
                    bot.perception().dismiss(target, know.sighting());
                    bot.motor().stopWalk();
                    return;
                } else {
                    Vec3 aim = goal.pos().add(0, 1, 0);
                    if (WorldUtil.clearLine(bot.world(), bot.eyePos(), aim)) {
                        state("fighting", who, "");
                        bot.lookAt(aim);
                        bot.motor().stopWalk();
                        // Attacks here are spaced more than 10 ticks apart.
                        if (Platform.server().currentTick() - bot.combat().lastAttackTime() > 10) {
                            bot.combat().attack(target);
                        }
                        return;
                    }
                    // Dig through whatever blocks the line to the clue.
                    state("tunneling");
                    bot.mining().executeHardcodedMining(goal.pos());
                    return;
                }
            }
            case TOWER -> {
                buildGoal = goal.pos();
                if (pearlUpTower(goal.pos())) {
                    state("tower", who, "");
                    return;
                }
            }
            case DIG -> {
                // Digging starts within 2 blocks horizontally of the dig goal. Once started, it
                // carries on wherever the bot stands.
                if (digTicks <= 0 && !(bot.pos().horizontalDistance(goal.pos()) <= 2.0)) { /* walk */ }
                else { digDown(target); return; }
            }
            default -> { /* walk */ }
        }

        if (boat.handle()) { state(boat.isCrossing() ? "boat-crossing" : "boat"); return; }

        if (horse.handle(null, goal.pos())) {
            state(bot.isRiding() ? "riding" : "getting-horse", who, bot.isRiding() ? horse.detail() : "");
            return;
        }

        double dist = bot.distanceTo(goal.pos());
        updateStuckCheck(dist, false);
        if (dist < 4.0) stuckMiningMode = false;

        if (stuckMiningMode) {
            state("stuck-digging");
            bot.mining().executeHardcodedMining(goal.pos());
            return;
        }

        // Tower tops and clues may be up in the air: let towering climb to them.
        boolean goalIsUp = goal.kind() == Search.Kind.TOWER || goal.kind() == Search.Kind.CLUE;
        if (goalIsUp && towering.handle(target, goal.pos(), navigator)) {
            state("towering", who, "");
            return;
        }

        if (bot.isInWater()) {
            swimIfDeep();
        } else {
            bot.motor().setShouldBeSwimming(false);
            bot.setSwimmingPose(false);
        }

        Vec3 targetLoc = goal.pos();
        boolean onPath = false;
        if (plannerEnabled()) {
            if (navigator.isParkouring()) { state("parkour"); navigator.executeParkourTick(); return; }

            Vec3 wp = navigator.waypoint(targetLoc);
            if (wp != null) { targetLoc = wp; onPath = navigator.onPath(); }

            Pos boatGoal = navigator.boatCrossingGoal(false);
            if (boatGoal != null) boat.requestCrossing(boatGoal, null, goal.pos());
        }

        searchState(goal, who, know);

        dumbStarMove(targetLoc, onPath, null);
        if (!stuckMiningMode && !heldAtEdge) bot.motor().addVelocity(swarmSeparation());
    }

    /** The HUD state for a search goal. */
    private void searchState(Search.Goal goal, String who, Knowledge know) {
        switch (goal.kind()) {
            case PORTAL, WAY_BACK -> state("to-portal", who, "");
            case CLUE -> state("investigating", who,
                    String.valueOf(Math.max(0, know.age() / 20)));
            case TOWER -> state("tower", who, "");
            case DIG -> state("digging-down", who, "");
            default -> state("compass", who, "");
        }
    }

    private boolean clueReached(Vec3 clue) {
        return bot.pos().distanceTo(clue) <= 3.0;
    }

    /**
     * Walk into the remembered portal and wait there, then send the bot through.
     *
     * @return true while the portal owns the tick; false when the portal isn't here to use.
     */
    private boolean goThroughPortal(Search.Goal goal) {
        Vec3 at = goal.pos();
        Vec3 p = bot.pos();
        // The portal is only used within 1.2 blocks horizontally and 2 vertically of the
        // remembered spot. Farther off, the walker takes over.
        boolean atPortalSpot = Math.hypot(at.x() - p.x(), at.z() - p.z()) <= 1.2 && Math.abs(at.y() - p.y()) <= 2.0;
        dev.ixvador.platform.GameWorld w = bot.world();
        BlockType portalBlock = atPortalSpot && w != null ? Search.portalAt(w, at) : null;

        if (portalBlock == null) {
            portalOf = null;
            return false;
        }

        BlockType inside = Search.portalTouching(w, p, bot.height());
        // Not touching the portal and too far off its height: let the walker handle it.
        if (inside == null && Math.abs(at.y() - p.y()) > 1.0) {
            // Not touching the portal and more than 1 block off its height: the portal visit is
            // dropped and normal walking resumes.
            portalOf = null;
            return false;
        }

        // Centre on the portal block.
        bot.motor().setSprinting(false);
        Vec3 toIt = at.subtract(p).horizontal();
        // More than 0.2 blocks off centre, the bot creeps in at 0.3 speed. Within that, it stops.
        if (toIt.lengthSqr() > 0.04) bot.motor().walk(toIt.normalize().scale(0.3));
        else bot.motor().stopWalk();

        if (inside == null) {
            // Next to the portal but not in it yet: keep closing in on its centre.
            portalOf = null;
            return true;
        }
        boolean endPortal = inside == Blocks.END_PORTAL;

        state("in-portal");

        // Wait 80 ticks in a nether portal before sending the bot through; an end portal sends at once.
        int now = Platform.server().currentTick();
        // The wait restarts whenever the portal being stood in changes.
        if (!at.equals(portalOf)) { portalOf = at; portalSince = now; }
        // An end portal sends at once. Any other portal must be stood in for 80 ticks first.
        if (!endPortal && now - portalSince < PerceptionTuning.NETHER_PORTAL_TICKS) return true;

        portalOf = null;
        search.reset();
        // The search is reset before sending, so guesses from the old dimension don't carry over.
        bot.manager().sendThroughPortal(bot, goal.destWorld(), goal.destPos(), at);
        return true;
    }

    /** Dig down and ahead along the bearing toward the unseen target. */
    private void digDown(GamePlayer target) {
        state("digging-down", target.name(), "");
        // 1200 ticks is one minute at 20 ticks per second.
        if (++digTicks > 1200) {
            // After a minute of digging, give up and forget the passed-over area.
            digTicks = 0;
            bot.perception().forgetPassedOver();
            return;
        }
        Vec3 heading = bot.perception().bearing();
        Vec3 over = (heading == null ? Vec3.ZERO : heading.scale(3.0));
        // The mining aim is 3 blocks ahead along the bearing and 12 below the bot. With no bearing
        // it is straight down.
        bot.mining().executeHardcodedMining(bot.pos().add(over).add(0, -12, 0));
    }

    /**
     * Throw a pearl onto the top of a tower the bot stands under.
     *
     * @return true when a pearl was thrown.
     */
    private boolean pearlUpTower(Vec3 top) {
        if (bot.pos().horizontalDistance(top) > 4.0) return false;      // get under it first
        if (top.y() - bot.pos().y() < 4.0) return false;                // close enough to walk the rest
        if (pearlCooldown > 0 || !PearlAbility.canUsePearl(bot)) return false;
        // Pearls are thrown only within 40 blocks of the tower top, with a clear line to half a
        // block above it.
        if (bot.eyePos().distanceTo(top) > 40.0) return false;
        if (!WorldUtil.clearLine(bot.world(), bot.eyePos(), top.add(0, 0.5, 0))) return false;

        PearlAbility.throwPearlArc(bot, top.add(0, 0.5, 0));
        setOffensivePearlCooldown();
        // The tower is forgotten after the throw, so the same top isn't pearled again.
        bot.perception().forgetTower();
        return true;
    }

    /**
     * True when the player can't be reached from here and towering or building toward it is still
     * going on, so melee waits.
     */
    private boolean buildsOnTo(GameLiving active) {
        return active instanceof GamePlayer player
                && !bot.combat().reachesFromHere(player)
                && (towering.keepsClimbingFor(player, player.position())
                || (plannerEnabled() && keepsBuildingFor(player)));
    }

    /**
     * Break the first block on the line to the target's eyes, or failing that to its lower body.
     *
     * @return true while mining is going on.
     */
    private boolean openPassageTo(GameLiving target) {
        // Already mining: the passage is still in progress, and the aim isn't retargeted
        // mid-break.
        if (bot.mining().isMining()) return true;

        dev.ixvador.platform.GameWorld w = bot.world();
        RayHit in = WorldUtil.rayBlocks(w, bot.eyePos(), eyes(target), false);
        if (in == null) in = WorldUtil.rayBlocks(w, bot.eyePos(), target.position().add(0, 0.5, 0), false);
        // Nothing in the way, or an unbreakable block in the way: there is no passage to open.
        if (in == null || w.block(in.block()).type().hardness() < 0) return false;

        // Standing still so the aim stays on the block being broken.
        bot.motor().stopWalk();
        bot.lookAtBlock(in.block());
        return bot.mining().startNoStop(in.block());
    }

    /**
     * Break out of a breakable block overlapping the bot's head or feet.
     *
     * @return true while breaking back out takes precedence over everything else.
     */
    private boolean escapeSuffocation() {
        dev.ixvador.platform.GameWorld w = bot.world();
        Pos feet = bot.blockPos();
        Pos head = bot.eyePos().toPos();

        // Head first. The box is inset so merely touching a surface doesn't count.
        for (Pos check : new Pos[] { head, feet }) {
            if (!WorldUtil.collides(w, check)) continue;
            GameBlock block = w.block(check);
            // Blocks with negative hardness are unbreakable and skipped. The 0.05 inset ignores
            // blocks that only touch the bot's box.
            if (block.type().hardness() < 0 || !block.boundingBox().overlaps(bot.boundingBox().expand(-0.05))) continue;

            bot.motor().stopWalk();
            // Mining restarts only when not already on this block, so breaking progress is kept
            // across ticks.
            if (!bot.mining().isMining() || !check.equals(bot.mining().miningPos())) {
                bot.mining().startNoStop(check);
            }
            return true;
        }
        return false;
    }

    // ---- Target selection ----

    private GameLiving updateMobTarget() {
        GameLiving mob = bot.combat().mobAttacker();
        double priority = settings().targetPriority.value();

        // Scan for a mob to fight every 10 ticks, unless the player target is fully preferred.
        if (priority < 5.0 && (mob == null || mob.isDead() || !mob.isValid()) && bot.tickDelay(10)) {
            // Among enemy mobs in a 30-block box that the bot can see, the nearest by squared
            // distance is chosen.
            GameLiving nearest = null;
            double best = Double.MAX_VALUE;
            Place loc = bot.location();
            boolean end = bot.world().dimension() == Dimension.THE_END;
            // Endermen are left alone in the End, and the dragon never counts. A group may limit the
            // mob kinds it targets; null means any enemy.
            BotGroup group = bot.group();
            java.util.Set<EntityKind> allowed = group == null ? null : group.allowedMobTargets();
            for (GameEntity entity : bot.world().nearbyEntities(loc.pos(), 30, 30, 30)) {
                if (!(entity instanceof GameMob living) || !living.is(EntityTrait.ENEMY)
                        || living.isDead() || living.is(dev.ixvador.platform.EntityTrait.ENDER_DRAGON)
                        || end && living.is(dev.ixvador.platform.EntityTrait.ENDERMAN)
                        || allowed != null && !allowed.contains(living.kind()) || !bot.canSee(eyes(living))) continue;
                double distance = bot.pos().distanceToSqr(living.position());
                if (distance < best) { best = distance; nearest = living; }
            }
            if (nearest != null) { bot.combat().setMobAttacker(nearest); mob = nearest; }
        }

        // The dragon, dead or invalid mobs, and mobs in another world are dropped and cleared from
        // combat too.
        if (mob != null && mob.is(dev.ixvador.platform.EntityTrait.ENDER_DRAGON)
                || mob != null && (mob.isDead() || !mob.isValid() || !mob.world().equals(bot.world()))) {
            mob = null;
            bot.combat().setMobAttacker(null);
        }
        return mob;
    }

    /** Nearest opposing bot within 60 blocks, rescanned every 10 ticks and dropped once dead. */
    private Bot updateEnemyBot() {
        if (bot.tickDelay(10)) {
            Bot candidate = bot.manager().nearestEnemyBot(bot);
            cachedEnemyBot = candidate != null && bot.distanceTo(candidate.pos()) < 60.0 ? candidate : null;
        }
        if (cachedEnemyBot != null && !cachedEnemyBot.isAlive()) {
            cachedEnemyBot = null;
        }
        return cachedEnemyBot;
    }

    private GameLiving chooseTarget(GamePlayer player, Knowledge know, GameLiving mob, GameLiving enemyBot) {
        // Reset on every call, so pursuit only lasts while this selection keeps asking for it.
        pursuePlayer = false;
        boolean seen = player != null && know.visible();

        // 5 = player only, -5 = mob only; values in between weigh each candidate's distance.
        double priority = settings().targetPriority.value();
        GameLiving chosen;
        if (priority >= 5.0) {
            chosen = player;
        } else if (priority <= -5.0) {
            chosen = mob;
        } else {
            // Each score is distance times a multiplier, and the lowest score wins. A higher
            // priority shrinks the multiplier on player and enemy-bot distances and grows the one
            // on mob distances. Example: priority 2 gives playerMult 3 and mobMult 7. A player 20
            // blocks away scores 60 and a mob 10 away scores 70, so the player wins.
            double mobMult = 5.0 + priority;
            double playerMult = 5.0 - priority;
            GameLiving weighted = null;
            double lowestScore = Double.MAX_VALUE;
            if (player != null) {
                // A player with neither sight nor a known position scores 1e9 times the
                // multiplier, so any real candidate beats it.
                double distance = seen ? bot.distanceTo(player)
                        : know.knowsPosition() ? bot.distanceTo(know.pos()) : 1e9;
                double score = distance * playerMult;
                if (score < lowestScore) { lowestScore = score; weighted = player; }
            }
            if (enemyBot != null) {
                double score = bot.distanceTo(enemyBot) * playerMult;
                if (score < lowestScore) { lowestScore = score; weighted = enemyBot; }
            }
            if (mob != null) {
                double score = bot.distanceTo(mob) * mobMult;
                // The comparisons are strict, so on a tie the earlier candidate keeps the slot:
                // player first, then enemy bot, then mob.
                if (score < lowestScore) { weighted = mob; }
            }
            chosen = weighted;
        }
        // With no candidate chosen, for instance at priority 5 with no player, the nearby enemy
        // bot is used.
        if (chosen == null) chosen = enemyBot;

        // The dragon is never the target; fall back to the player. An unseen player is pursued instead.
        if (chosen != null && chosen.is(dev.ixvador.platform.EntityTrait.ENDER_DRAGON)) {
            chosen = player;
        }
        // An unseen chosen player yields no active target. pursuePlayer then tells runAI to search
        // for it instead of fighting.
        if (chosen != null && chosen == player && !seen) {
            pursuePlayer = true;
            return null;
        }
        return chosen;
    }

    private void flee(Vec3 threatPos, boolean plannerOn, GameLiving threat) {
        if (plannerOn) {
            if (navigator.isParkouring()) { navigator.executeParkourTick(); return; }
            Vec3 wp = navigator.escapeWaypoint(threatPos);
            if (wp != null) { dumbStarMove(wp, navigator.onPath(), threat); return; }
        }

        Vec3 away = bot.pos().subtract(threatPos).horizontal().normalize();
        // At low health the escape direction wobbles at random instead of a straight line.
        if (bot.health() <= 6.0F) {
            // Rotated by up to 0.75 radians either way.
            away = away.rotateY((ThreadLocalRandom.current().nextDouble() - 0.5) * 1.5).normalize();
        }
        bot.lookAt(bot.eyePos().add(away));
        bot.motor().setSprinting(true);
        bot.motor().walk(away);
        // Jumping on every ground tick while fleeing.
        if (bot.onGround()) bot.motor().jump();
        if (bot.motor().shouldHandleGapAhead()) bot.motor().handleGaps();
        else bot.motor().handleObstacles();
    }

    private void updateStrafe(double dist) {
        if (dist < 8.0) {
            if (--strafeTimer <= 0) {
                ThreadLocalRandom rng = ThreadLocalRandom.current();
                // The direction is rerolled every 10 to 19 ticks while within 8 blocks. Farther
                // away, strafing is off.
                strafeTimer = 10 + rng.nextInt(10);
                strafeDirection = rng.nextInt(3) - 1;
            }
        } else {
            strafeDirection = 0;
            strafeTimer = 10;
        }
    }

    private void updateStuckCheck(double dist, boolean los) {
        long now = Platform.server().currentTick();
        // Position is sampled at most every 41 ticks. stuckMiningMode stays set until another
        // branch clears it.
        if (now - lastStuckCheckTick > 40) {
            // Stuck: moved less than two blocks in 40 ticks while the target is farther than 5 and unseen.
            if (lastStuckCheckPos.distanceTo(bot.pos()) < 2.0 && dist > 5.0 && !los) stuckMiningMode = true;
            lastStuckCheckPos = bot.pos();
            lastStuckCheckTick = now;
        }
    }

    private void melee(GameLiving t, double dist) {
        stuckMiningMode = false;
        // The aim is at 70% of the target's eye height, below the eyes.
        bot.lookAt(t.position().add(0.0, t.eyeHeight() * 0.7, 0.0));
        // Above 14 health the bot presses in. From there down to 6 it fights defensively. At 6 or
        // below, runAI flees before melee is reached.
        boolean brave = bot.health() > 14.0F;
        bot.inventory().restorePreferredMainHand();

        long now = Platform.server().currentTick();
        Vec3 forward = t.position().subtract(bot.pos()).horizontal().normalize();
        Vec3 sideways = new Vec3(-forward.z(), 0.0, forward.x()).normalize();
        // Strafing is a quarter-speed sideways drift. strafeDirection is -1, 0 or 1.
        Vec3 strafeVec = sideways.scale(strafeDirection * 0.25);
        // Water and lava are exempt from edge-hold.
        boolean inFluid = bot.isInWater() || bot.isInLava();
        // The forward step and the strafe step are checked separately. A strafe that would leave
        // the ledge is dropped, but forward may still hold.
        boolean held = !inFluid && edgeHold(forward);
        if (!inFluid && edgeHold(strafeVec)) strafeVec = Vec3.ZERO;

        if (brave) {
            if (bot.combat().isBlocking()) bot.combat().stopBlock();

            if (bot.isInWater() || bot.isInLava()) {
                bot.motor().setSprinting(true);
                swimToward(t.position(), t);
            } else if (dist > 2.5 && !held) {
                bot.motor().walk(forward.add(strafeVec));
                bot.motor().setSprinting(true);
            } else {
                if (held) holdAtLedge(strafeVec);
                else bot.motor().walk(strafeVec);
                bot.motor().setSprinting(false);
            }
            // No crit jumps at a ledge.
            if (!held) jumpForCritIfNeeded(t, dist);

            // Attack while falling, or once 12 ticks have passed since the last attack.
            boolean falling = bot.velocity().y() < 0.0 && !bot.onGround();
            // A falling bot attacks every tick, aiming for crits. Otherwise attacks are spaced
            // more than 12 ticks apart.
            if (falling || now - bot.combat().lastAttackTime() > 12) bot.combat().attack(t);
            return;
        }

        // Below 14 health: shield up for most of each 20-tick cycle, attacking in the last part.
        boolean canShield = bot.progression().canUseShield()
                && !bot.shouldHoldTotemInOffhand()
                && !bot.combat().isShieldDisabled();
        if (canShield) {
            if (bot.isInWater() || bot.isInLava()) swimToward(t.position(), t); else bot.motor().stopWalk();
            if (!bot.combat().hasUsableShield()) bot.combat().setShield(true);

            // Over each 20-tick cycle, ticks 0 to 11 block, ticks 12 to 14 lower the shield, and
            // ticks 15 to 19 attack. The attack also needs more than 10 ticks since the last one.
            long cycle = now % 20;
            if (cycle < 12) {
                if (!bot.combat().isBlocking() && bot.combat().hasUsableShield()) bot.combat().startBlock();
            } else if (cycle < 15) {
                if (bot.combat().isBlocking()) bot.combat().stopBlock();
            } else {
                if (bot.combat().isBlocking()) bot.combat().stopBlock();
                if (now - bot.combat().lastAttackTime() > 10) bot.combat().attack(t);
            }
            return;
        }

        // Sprinting is switched off while holding at a ledge, so momentum doesn't carry the bot
        // over.
        bot.motor().setSprinting(!held);
        if (bot.isInWater() || bot.isInLava()) swimToward(t.position(), t);
        else if (held) holdAtLedge(strafeVec);
        else bot.motor().walk(forward.add(strafeVec));
        if (!held) jumpForCritIfNeeded(t, dist);
        if (now - bot.combat().lastAttackTime() > 10) bot.combat().attack(t);
    }

    /** Falling past this many blocks is not a drop the bot may walk into. */
    private static final int MAX_FALL = 6;

    private void holdAtLedge(Vec3 strafeVec) {
        bot.motor().stopWalk();
        if (strafeVec.horizontal().lengthSqr() >= 1e-4) bot.motor().walk(strafeVec);
    }

    /** Whether a step in this direction would walk the bot off a drop. */
    private boolean edgeHold(Vec3 stepDir) {
        // A zero or near-zero horizontal step never counts as walking off a drop.
        if (stepDir.horizontal().lengthSqr() < 1e-4) return false;

        dev.ixvador.platform.GameWorld w = bot.world();
        // Already airborne over a drop: nothing to hold.
        if (!bot.onGround() && isDrop(w, bot.blockPos())) return false;
        // The probe point is 0.8 blocks along the step direction.
        return isDrop(w, bot.pos().add(stepDir.horizontal().normalize().scale(0.8)).toPos());
    }

    /**
     * A drop: nothing solid within {@link #MAX_FALL} blocks below, or lava before anything solid.
     * Water below is not a drop.
     */
    private static boolean isDrop(dev.ixvador.platform.GameWorld w, Pos foot) {
        // A solid block at foot level is not a drop.
        if (WorldUtil.collides(w, foot)) return false;
        for (int drop = 1; drop <= MAX_FALL; drop++) {
            Pos at = foot.below(drop);
            // The first fluid below ends the scan: lava is a drop and water is not. Example: air,
            // then water two blocks down, is safe. Air with lava under it is a drop.
            if (WorldUtil.hasFluid(w, at)) return WorldUtil.isLava(w, at);
            if (WorldUtil.collides(w, at)) return false;
        }
        return true;
    }

    private void jumpForCritIfNeeded(GameLiving t, double dist) {
        if (bot.onGround()
                && (bot.horizontalCollision() || t.position().y() > bot.pos().y() + 0.5 || dist < 3.0)) {
            bot.motor().jump();
        }
    }

    /**
     * Rolls a bow burst against a player not hit for 600 ticks who is far away or likely towering.
     * The roll happens at most every 40 ticks; a started burst blocks the next roll for 80.
     */
    private boolean tryTriggerNonHitBowPressure(GamePlayer target, double dist) {
        if (!settings().bowPressure.on() || target.isDead()) return false;

        long now = Platform.server().currentTick();
        long lastHit = bot.combat().lastSuccessfulPlayerHitTick();
        // The bow burst is considered only after 600 ticks with no successful hit on a player.
        if (now - lastHit < 600L) return false;

        boolean toweringOrSkybase = isLikelyToweringOrSkybase(target, dist);
        // A target that isn't towering and is closer than 16 blocks is left to the other combat
        // branches.
        if (!toweringOrSkybase && dist < 16.0) return false;

        if (nonHitBowRollCooldown > 0) return false;
        // The 40-tick wait is set before the coin flip, so a failed roll also waits.
        nonHitBowRollCooldown = 40;
        // Far, non-towering targets get a 50% roll. Likely towering targets always try.
        if (!toweringOrSkybase && ThreadLocalRandom.current().nextDouble() >= 0.5) return false;
        if (bot.manager().tactics().tryStartBowBurst(bot, target, now)) {
            // A started burst holds off the next roll for 80 ticks instead of 40.
            nonHitBowRollCooldown = 80;
            return true;
        }
        return false;
    }

    private boolean isLikelyToweringOrSkybase(GamePlayer target, double dist) {
        // Towering counts only within 40 blocks and with the target at least 3 blocks above the
        // bot.
        if (dist > 40.0) return false;
        double verticalAdvantage = target.position().y() - bot.pos().y();
        if (verticalAdvantage < 3.0) return false;
        Pos feet = target.blockPos();
        boolean playerSupport = bot.manager().blockTracker().isPlayerPlaced(target.world(), feet.below());
        // Rising faster than 0.08 blocks per tick counts as lifting.
        boolean currentlyLifting = target.velocity().y() > 0.08;
        int surface = WorldUtil.surfaceYNoLeaves(target.world(), feet.x(), feet.z());
        boolean highAboveSurface = target.position().y() - surface >= 6.0;
        return playerSupport || currentlyLifting || highAboveSurface;
    }

    private boolean hasFullLineOfSight(GameLiving target) {
        if (target == null || target.isDead() || bot.world() == null) return false;

        Vec3 feet = target.position();
        // Feet, body centre and eyes.
        Vec3 body = feet.add(0, Math.max(0.7, target.height() * 0.5), 0);
        return Vision.seesBody(bot.world(), bot.eyePos(), feet, body, eyes(target));
    }

    /** Dig straight at a close player that can't be seen, unless it is far or well above and away. */
    private boolean forceTunnelForLineOfSight(GamePlayer target, double dist, boolean los) {
        if (los || bot.isRiding() || bot.isInWater() || bot.isInLava()) return false;

        double horizontalGap = Math.hypot(target.position().x() - bot.pos().x(),
                target.position().z() - bot.pos().z());
        double verticalGap = target.position().y() - bot.pos().y();
        // No tunneling beyond 12 blocks, or at a target more than 1.5 above and more than 5 away
        // horizontally. This also clears stuck mining.
        if (dist > 12.0 || verticalGap > 1.5 && horizontalGap > 5.0) {
            stuckMiningMode = false;
            return false;
        }
        // Within 2.75 blocks, melee reaches, so no tunnel is dug.
        if (dist <= 2.75) return false;

        stuckMiningMode = true;
        bot.mining().executeHardcodedMining(target.position());
        return true;
    }

    private boolean handleWaterBuilding(GamePlayer target) {
        if (target.position().y() <= bot.pos().y() + 1.0) return false;
        Pos currentPos = bot.blockPos();
        // With water above the bot's head, it gets only a small upward nudge and nothing is placed
        // yet.
        if (WorldUtil.hasFluid(bot.world(), currentPos.above())) {
            bot.motor().addVelocity(new Vec3(0.0, 0.05, 0.0));
            return false;
        }
        if (!bot.canPlaceLeafAt(currentPos)) return false;
        bot.lookAt(Vec3.center(currentPos));
        // Upward velocity is set just before placing, so the leaves go in below the rising bot.
        bot.motor().setVelocity(new Vec3(0.0, 0.3, 0.0));
        bot.placeBlock(currentPos, Blocks.OAK_LEAVES);
        bot.motor().setShouldBeSwimming(true);
        bot.setSwimmingPose(true);
        return true;
    }

    private void clearSwimStateIfDry() {
        // Riding also keeps the swim state, as well as water and lava.
        if (!bot.isInWater() && !bot.isInLava() && !bot.isRiding()) {
            bot.motor().setShouldBeSwimming(false);
            bot.setSwimmingPose(false);
        }
    }

    private boolean isTargetOutOfWater(GameLiving target) {
        dev.ixvador.platform.GameWorld w = target.world();
        Pos feet = target.blockPos();
        return !WorldUtil.isWater(w, feet) && !WorldUtil.isWater(w, feet.below()) && !target.isInWater();
    }

    private void swimToward(Vec3 finalTarget, GameLiving lookTarget) {
        Vec3 swimTarget = finalTarget;
        if (bot.isInWater() && lookTarget != null && isTargetOutOfWater(lookTarget)) {
            // Heading for a target out of the water, the swim goal is raised to at least 1 above
            // the target or 0.35 above the bot, so the bot surfaces.
            swimTarget = new Vec3(finalTarget.x(), Math.max(finalTarget.y() + 1.0, bot.pos().y() + 0.35), finalTarget.z());
            if (bot.horizontalCollision() || hasShorelineExitAhead()) bot.motor().jump();
        }
        bot.motor().swimTowardNode(swimTarget);
        bot.motor().tickWaterBuoyancy();
    }

    private boolean hasShorelineExitAhead() {
        dev.ixvador.platform.GameWorld w = bot.world();
        Pos lip = bot.blockPos().relative(bot.facing());
        Pos support = lip.below();
        // An exit needs free feet and head space, with no block and no fluid, in the block the bot
        // faces.
        boolean clearFeet = !WorldUtil.hasCollision(w, lip) && !WorldUtil.hasFluid(w, lip);
        boolean clearHead = !WorldUtil.hasCollision(w, lip.above()) && !WorldUtil.hasFluid(w, lip.above());
        GameBlock ground = w.block(support);
        // The ground under the exit must be non-air, non-fluid, and solid or sturdy on top.
        boolean solidGround = !ground.type().is(dev.ixvador.platform.BlockTrait.AIR)
                && !WorldUtil.hasFluid(w, support)
                && (ground.type().is(dev.ixvador.platform.BlockTrait.SOLID) || WorldUtil.isSturdyTop(w, support));
        return clearFeet && clearHead && solidGround;
    }

    public void dumbStarMove(Vec3 finalTarget, boolean onPath, GameLiving faceTarget) {
        heldAtEdge = false;
        if (onPath) {
            // A planned path replaces any detour.
            detourPos = null;
        } else if (detourPos != null) {
            // Walk to the detour until it is reached or its timer runs out.
            if (bot.pos().distanceTo(detourPos) < 2.0 || --detourTimer <= 0) detourPos = null;
            else finalTarget = detourPos;
        }

        dev.ixvador.platform.GameWorld w = bot.world();
        double distToFinal = bot.pos().distanceTo(finalTarget);

        if (bot.horizontalCollision()) {
            Pos wall = bot.blockPos().relative(bot.facing());
            // A door or gate that opened ends this tick's movement.
            if (bot.tryOpen(wall) || bot.tryOpen(bot.blockPos())) return;
        }

        // The scan for blockers runs only on the ground, off a planned path and without an active
        // detour.
        if (!onPath && detourPos == null && bot.onGround()) {
            Vec3 dirToTarget = finalTarget.subtract(bot.pos()).normalize();
            boolean pathBlocked = false;
            double scanDist = Math.min(distToFinal, 6.0);

            // Whole-block steps from 1 up to 6 blocks, or to the target if nearer.
            for (double d = 1.0; d <= scanDist; d += 1.0) {
                Pos checkPos = bot.pos().add(dirToTarget.scale(d)).toPos();
                if (isPathBlocked(checkPos)) {
                    pathBlocked = true;
                    bot.tryOpen(checkPos);
                    break;
                }
            }

            if (pathBlocked) {
                findDetour(dirToTarget);
                if (detourPos != null) finalTarget = detourPos;
            }
        }

        Vec3 toTarget = finalTarget.subtract(bot.pos()).horizontal();
        Vec3 moveDir = toTarget.normalize();
        // On a path, look no further ahead than the waypoint itself.
        Vec3 lookAhead = moveDir.scale(onPath ? Math.min(1.5, toTarget.length()) : 1.5);
        // On a path, the look-ahead never passes the waypoint itself, so a close waypoint isn't
        // overshot.
        Pos nextSpot = bot.pos().add(lookAhead).toPos();

        boolean dropAhead = !WorldUtil.blocksMotion(w, nextSpot.below());
        if (w.dimension() == Dimension.NETHER && dropAhead) {
            // In the Nether, a drop ahead with lava below sneaks and backs off at 0.2. Free sprint
            // jumps then pause for 5 ticks.
            if (isLavaBelow(bot.pos().add(lookAhead)) || isLavaBelow(bot.eyePos().add(lookAhead))) {
                lastSafetySneakTick = Platform.server().currentTick();
                bot.setSneaking(true);
                bot.motor().stopWalk();
                bot.motor().walk(moveDir.scale(-0.2));
                return;
            }
        }

        // Off the planned path at an edge while building for the target: hold still and face it.
        if (dropAhead && !onPath && plannerEnabled() && bot.onGround() && keepsBuildingFor(bot.target())) {
            // heldAtEdge also stops swarm separation in runAI and pursueUnseen from pushing the
            // held bot over the edge.
            heldAtEdge = true;
            bot.motor().stopWalk();
            bot.motor().setSprinting(false);
            if (faceTarget != null) bot.lookAt(eyes(faceTarget));
            return;
        }

        bot.motor().setSprinting(true);
        bot.setSneaking(false);

        boolean fluid = bot.isInWater() || bot.isInLava();
        // A 2% chance each tick to glance at the target's eyes instead of the walking goal.
        if (faceTarget != null && ThreadLocalRandom.current().nextDouble() < 0.02) {
            bot.lookAt(eyes(faceTarget));
        } else {
            bot.lookAt(finalTarget.add(0.0, fluid ? 0.5 : 1.5, 0.0));
        }

        if (fluid) { swimToward(finalTarget, faceTarget); return; }

        bot.motor().walk(moveDir);
        if (!bot.onGround()) return;

        Pos forwardPos = bot.blockPos().relative(bot.facing());
        // A target above and close by is jumped toward; one above but far away is left to towering.
        double horizontalToTarget = Math.hypot(finalTarget.x() - bot.pos().x(), finalTarget.z() - bot.pos().z());
        boolean targetAbove = finalTarget.y() > bot.pos().y() + 0.5;
        boolean farAbove = targetAbove && horizontalToTarget > 6.0;
        boolean aboveHasCeiling = WorldUtil.collides(w, bot.blockPos().above(2));

        // A target more than 0.5 above and within 6 blocks horizontally is jumped toward. Beyond
        // 6, the climb is left to towering.
        if (targetAbove && !farAbove) {
            if (!aboveHasCeiling) bot.motor().jump();
        } else if ((bot.horizontalCollision() || WorldUtil.blocksMotion(w, forwardPos))
                && !WorldUtil.blocksMotion(w, forwardPos.above())) {
            // A one-block step ahead.
            if (!aboveHasCeiling) bot.motor().jump();
        } else if (onPath) {
            // On a path, sprint jumps are left to the navigator.
            if (navigator.shouldSprintJump()) bot.motor().jump();
        } else if (Platform.server().currentTick() - lastSafetySneakTick > 5) {
            // Free-roaming sprint jumps, paused briefly after a safety sneak.
            if (!aboveHasCeiling && !farAbove) bot.motor().jump();
        }
    }

    private void findDetour(Vec3 dir) {
        // The nearest sideways angles are tried first, then wider ones, up to 145 degrees either
        // way, on each ring.
        int[] angles = { 45, -45, 65, -65, 90, -90, 145, -145 };
        // The nearer ring is tried first.
        double[] radii = { 5.5, 8.5 };
        dev.ixvador.platform.GameWorld w = bot.world();

        for (double radius : radii) {
            for (int angle : angles) {
                Vec3 sideVec = dir.horizontal().rotateY(Math.toRadians(angle)).normalize();
                Vec3 target = bot.pos().add(sideVec.scale(radius));
                Pos checkPos = target.toPos();
                if (isPathBlocked(checkPos)) continue;
                if (WorldUtil.isLava(w, checkPos.below())) continue;

                detourPos = target;
                // A detour lasts at most 40 ticks, or until the bot is within 2 blocks of it.
                detourTimer = 40;
                return;
            }
        }
    }

    private boolean isPathBlocked(Pos pos) {
        dev.ixvador.platform.GameWorld w = bot.world();
        // Unloaded terrain counts as blocked.
        if (!WorldUtil.isLoaded(w, pos)) return true;
        BlockType body = w.block(pos).type();
        BlockType head = w.block(pos.above()).type();
        BlockType floor = w.block(pos.below()).type();

        // Lava, fire and powder snow in the body or floor block count as blocked, and so does a
        // sweet berry bush in the body block. A detour around them is then sought, because walking
        // through them is never wanted.
        if (body == Blocks.LAVA || floor == Blocks.LAVA || body == Blocks.FIRE
            || floor == Blocks.FIRE || body == Blocks.POWDER_SNOW
            || floor == Blocks.POWDER_SNOW || body == Blocks.SWEET_BERRY_BUSH) return true;

        if (!body.is(dev.ixvador.platform.BlockTrait.SOLID)
            && !head.is(dev.ixvador.platform.BlockTrait.SOLID)) return false;

        // A passable body block, such as grass or a carpet, blocks the way only when the head
        // block above it is solid and not passable.
        if (w.block(pos).isPassable()) {
            return head.is(dev.ixvador.platform.BlockTrait.SOLID)
                    && !w.block(pos.above()).isPassable();
        }
        // Doors and fence gates count as open, because the walker tries to open them instead of
        // going around.
        if (body.is(dev.ixvador.platform.BlockTrait.DOOR) || body.is(dev.ixvador.platform.BlockTrait.FENCE_GATE)) return false;
        // A solid body block under an open head block is a one-block step. It counts as blocked
        // only when the block two above the bot's own feet is solid, leaving no headroom to jump
        // it.
        if (body.is(dev.ixvador.platform.BlockTrait.SOLID) && !head.is(dev.ixvador.platform.BlockTrait.SOLID)) {
            return w.block(bot.blockPos().above(2)).type().is(dev.ixvador.platform.BlockTrait.SOLID);
        }
        return body.is(dev.ixvador.platform.BlockTrait.SOLID) && head.is(dev.ixvador.platform.BlockTrait.SOLID);
    }

    private boolean isLavaBelow(Vec3 checkPos) {
        dev.ixvador.platform.GameWorld w = bot.world();
        RayHit res = w.rayTraceBlocks(checkPos, new Vec3(0, -1, 0), 100.0, true, true);
        return res != null && w.block(res.block()).type() == Blocks.LAVA;
    }

    private Vec3 swarmSeparation() {
        Vec3 separation = Vec3.ZERO;
        Vec3 myPos = bot.pos();

        for (Bot other : bot.manager().aliveBots()) {
            if (other == bot || other.world() != bot.world()) continue;

            double dSq = other.pos().distanceToSqr(myPos);
            // Bots 3 or more blocks away don't push. A bot at the same spot is skipped, since
            // there is no direction to push in.
            if (dSq >= SEPARATION_RADIUS * SEPARATION_RADIUS || dSq < 1.0E-6) continue;

            double d = Math.sqrt(dSq);
            // The push falls off linearly with distance. Example: another bot 1.5 blocks away
            // gives strength 0.5 and a push of 0.075.
            double strength = 1.0 - (d / SEPARATION_RADIUS);
            separation = separation.add(myPos.subtract(other.pos()).normalize().scale(strength * 0.15));
        }
        return separation.horizontal();
    }

    private boolean handleSneakyPlay(Knowledge know) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        // Every 600 ticks a coin flip decides whether sneaky play may start at all during the next
        // window.
        if (--sneakyWindowTimer <= 0) {
            sneakyWindowTimer = 600;
            sneakyChance = rng.nextBoolean();
        }
        if (!know.knowsPosition() || know.state() == Knowledge.State.LAST) {
            lastTargetPos = null;
            if (sneakyMode) {
                sneakyMode = false;
                sneakyBehavior = -1;
                bot.setSneaking(false);
            }
            return false;
        }

        Vec3 targetPos = know.pos();
        // Estimated per-tick motion from consecutive known positions. It is refreshed before the
        // chance check, so the estimate stays current even while sneaking is off.
        Vec3 targetVel = lastTargetPos == null ? Vec3.ZERO : targetPos.subtract(lastTargetPos);
        lastTargetPos = targetPos;
        if (!sneakyChance) {
            if (sneakyMode) {
                sneakyMode = false;
                bot.setSneaking(false);
            }
            return false;
        }

        // Sneak while an unseen player within 35 blocks is moving toward the bot.
        boolean los = know.visible();
        Vec3 dirToBot = bot.pos().subtract(targetPos).normalize();
        // Approaching means the estimated motion points toward the bot by more than 0.01 blocks
        // per tick.
        boolean approaching = targetVel.dot(dirToBot) > 0.01;
        double dist = bot.distanceTo(targetPos);

        // There is hysteresis between entering and leaving. Sneaking starts under 35 blocks and
        // ends only once the player is seen or past 45. Between 35 and 45 it simply carries on.
        if (approaching && !los && dist < 35.0) {
            if (!sneakyMode) {
                // A failed 50% roll spends the whole window, so the bot doesn't retry every tick.
                if (rng.nextDouble() < 0.5) {
                    sneakyMode = true;
                    bot.setSneaking(true);
                    // Half sneak toward the player, a quarter wander nearby, else stand still.
                    double chance = rng.nextDouble();
                    // 0 walks toward the player, 1 wanders around a random nearby point, and 2
                    // stands still.
                    sneakyBehavior = chance < 0.5 ? 0 : chance < 0.75 ? 1 : 2;
                } else {
                    sneakyChance = false;
                }
            }
        } else if (los || dist > 45.0) {
            if (sneakyMode) {
                sneakyMode = false;
                sneakyBehavior = -1;
                bot.setSneaking(false);
            }
            return false;
        }

        if (!sneakyMode) return false;

        switch (sneakyBehavior) {
            case 0 -> bot.motor().walk(targetPos.subtract(bot.pos()).normalize().scale(0.5));
            case 1 -> {
                if (sneakyIdleTarget == null || bot.pos().distanceTo(sneakyIdleTarget) < 1.5) {
                    sneakyIdleTarget = bot.pos().add((rng.nextDouble() - 0.5) * 10, 0, (rng.nextDouble() - 0.5) * 10);
                }
                bot.motor().walk(sneakyIdleTarget.subtract(bot.pos()).normalize().scale(0.5));
            }
            default -> bot.motor().stopWalk();
        }

        // Choose a random look/wander point every 2.5-6 seconds.
        if (--sneakyIdleTimer <= 0) {
            // Between 50 and 119 ticks.
            sneakyIdleTimer = 50 + rng.nextInt(70);
            if (rng.nextDouble() < 0.4) {
                List<GameEntity> nearby = bot.entity().nearbyEntities(12, 12, 12);
                if (!nearby.isEmpty()) sneakyLookTarget = nearby.get(rng.nextInt(nearby.size()));
            } else {
                sneakyIdleTarget = bot.pos().add((rng.nextDouble() - 0.5) * 15,
                        (rng.nextDouble() - 0.5) * 5, (rng.nextDouble() - 0.5) * 15);
                sneakyLookTarget = null;
            }
        }

        if (sneakyLookTarget != null && sneakyLookTarget.isValid()) {
            bot.lookAt(sneakyLookTarget instanceof GameLiving living
                    ? eyes(living) : sneakyLookTarget.position());
        } else if (sneakyIdleTarget != null) {
            bot.lookAt(sneakyIdleTarget);
        }
        return true;
    }

    private void handleAutoRedistribution(GamePlayer target) {
        if (!settings().allowRedistribution.on()) return;

        // Redistribution centres on the manager's anchor sighting in this world.
        Sighting known = bot.manager().anchor(bot, target);
        // Nothing happens without an anchor sighting in the bot's own world, so a bot is never
        // redistributed across dimensions here.
        if (known == null || !known.world().equals(bot.world().id())) return;

        Vec3 targetPos = known.pos();
        double distToTarget = Math.hypot(bot.pos().x() - targetPos.x(), bot.pos().z() - targetPos.z());

        if (distToTarget > settings().redistDistance.value()) {
            // The cooldown only counts down while the bot is beyond the redistribution distance.
            // Ticks spent close by don't shorten it.
            if (redistributionCooldown > 0) { redistributionCooldown--; return; }

            dev.ixvador.platform.GameWorld targetWorld = target.world();
            ThreadLocalRandom rng = ThreadLocalRandom.current();

            for (int i = 0; i < 15; i++) {
                // Up to 15 random points on a ring 50 to 100 blocks from the anchor, in any
                // direction.
                double dist = 50.0 + rng.nextDouble() * 50.0;
                double angle = rng.nextDouble() * Math.PI * 2;
                int x = (int) (targetPos.x() + Math.cos(angle) * dist);
                int z = (int) (targetPos.z() + Math.sin(angle) * dist);

                // The arithmetic shift floors negative coordinates too, so -1 maps to chunk -1 and
                // not 0.
                if (!targetWorld.isChunkLoaded(x >> 4, z >> 4)) continue;

                Pos spawn = null;
                // In the Nether the first air-over-air spot above a non-lava floor is taken,
                // scanning up from y 5 to 119. Elsewhere the surface height is used directly.
                if (targetWorld.dimension() == Dimension.NETHER) {
                    for (int y = 5; y < 120; y++) {
                        Pos ground = new Pos(x, y, z);
                        if (WorldUtil.isAir(targetWorld, ground) && WorldUtil.isAir(targetWorld, ground.above()) && WorldUtil.blocksMotion(targetWorld, ground.below()) && !WorldUtil.isLava(targetWorld, ground.below())) {
                            spawn = ground; break;
                        }
                    }
                } else {
                    Pos ground = new Pos(x, WorldUtil.surfaceYNoLeaves(targetWorld, x, z), z);
                    if (!WorldUtil.isLava(targetWorld, ground.below())) spawn = ground;
                }

                if (spawn != null) {
                    Vec3 spawnVec = Vec3.center(spawn);
                    Vec3 eyePos = eyes(target);
                    Vec3 lookDir = target.direction();
                    Vec3 toSpawn = spawnVec.subtract(eyePos).normalize();

                    // Only teleport where the player can't see it happen.
                    double dot = lookDir.dot(toSpawn);
                    boolean obscured = !WorldUtil.clearLine(targetWorld, eyePos, spawnVec);
                    // Behind means more than about 120 degrees from where the player looks, since
                    // the dot product is below -0.5.
                    boolean isBehind = dot < -0.5;

                    if (obscured || isBehind) {
                        // One successful teleport blocks the next for 1200 ticks.
                        redistributionCooldown = 1200;
                        // Centred on the block and 0.1 above its floor. The bot keeps its own yaw
                        // and pitch.
                        Place to = new Place(targetWorld, spawn.x() + 0.5, spawn.y() + 0.1, spawn.z() + 0.5, bot.yaw(), bot.pitch());
                        bot.manager().teleportBot(bot, to);
                        bot.mining().cancel();
                        stuckMiningMode = false;
                        bot.lookAt(targetPos);
                        search.reset();

                        targetWorld.playSound(to.pos(), Sounds.ENTITY_ENDERMAN_TELEPORT, SoundCategory.PLAYERS, 1.0F, 1.0F);
                        return;
                    }
                }
            }
        }
    }

    private Pos findSafeNetherSpot() {
        dev.ixvador.platform.GameWorld w = bot.world();
        Pos myPos = bot.blockPos();
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        for (int attempt = 0; attempt < 50; attempt++) {
            // Column offsets run from -30 to 29 around the bot, and 50 columns are tried before
            // giving up with null.
            int x = myPos.x() + rng.nextInt(60) - 30;
            int z = myPos.z() + rng.nextInt(60) - 30;
            if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;

            // The first standing spot from 10 below to 19 above the bot's height is taken: two air
            // blocks over a motion-blocking, non-lava floor.
            for (int dy = -10; dy < 20; dy++) {
                Pos feet = new Pos(x, myPos.y() + dy, z);
                if (WorldUtil.isAir(w, feet) && WorldUtil.isAir(w, feet.above()) && WorldUtil.blocksMotion(w, feet.below()) && !WorldUtil.isLava(w, feet.below())) {
                    return feet;
                }
            }
        }
        return null;
    }

    private void handleOffensivePearl(Vec3 targetPos) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        dev.ixvador.platform.GameWorld w = bot.world();
        double currentDist = bot.distanceTo(targetPos);

        double angle = rng.nextDouble() * Math.PI * 2;
        // The landing is a random point 15 to 30 blocks from the target, at the target's height.
        double radiusFromTarget = 15.0 + rng.nextDouble() * 15.0;

        double tx = targetPos.x() + Math.cos(angle) * radiusFromTarget;
        double tz = targetPos.z() + Math.sin(angle) * radiusFromTarget;
        double ty = targetPos.y();
        Vec3 idealLanding = new Vec3(tx, ty, tz);

        if (idealLanding.distanceTo(targetPos) >= currentDist) return;

        int floorX = (int) Math.floor(tx);
        int floorY = (int) Math.floor(ty);
        int floorZ = (int) Math.floor(tz);
        Pos ground = new Pos(floorX, floorY, floorZ);

        if (!w.isChunkLoaded(ground.x() >> 4, ground.z() >> 4)) return;

        if (WorldUtil.blocksMotion(w, ground)) {
            boolean foundAir = false;
            // A landing inside a block is lifted onto the first air block up to 5 above. If there
            // is none, no pearl is thrown.
            for (int lift = 1; lift <= 5; lift++) {
                if (WorldUtil.isAir(w, ground.above(lift))) {
                    ty += lift; foundAir = true; break;
                }
            }
            if (!foundAir) return;
        }

        idealLanding = new Vec3(tx, ty, tz);
        if (WorldUtil.clearLine(w, bot.eyePos(), idealLanding)) {
            PearlAbility.throwPearlArc(bot, idealLanding);
            setOffensivePearlCooldown();
        } else {
            // With no clear line to the landing, a point 10 blocks above it is tried instead. If
            // that is also blocked, nothing is thrown and the cooldown stays as it was.
            Vec3 vaultPos = idealLanding.add(0, 10, 0);
            if (WorldUtil.clearLine(w, bot.eyePos(), vaultPos)) {
                PearlAbility.throwPearlArc(bot, vaultPos);
                setOffensivePearlCooldown();
            }
        }
    }

    private void setOffensivePearlCooldown() {
        // Example with a multiplier of 1: 300 plus a value from -100 to 100 gives 200 to 400
        // ticks.
        pearlCooldown = (int) (300 * pearlMultiplier())
                + ThreadLocalRandom.current().nextInt(201) - 100;
    }

    static Vec3 eyes(GameLiving e) {
        return e.eyePosition();
    }
}
