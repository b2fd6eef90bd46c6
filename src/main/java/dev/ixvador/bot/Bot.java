package dev.ixvador.bot;

import dev.ixvador.bot.ability.PearlAbility;
import dev.ixvador.bot.ai.Brain;
import dev.ixvador.bot.ai.EndBehavior;
import dev.ixvador.bot.ai.IdleBehavior;
import dev.ixvador.bot.combat.Combat;
import dev.ixvador.bot.motor.Motor;
import dev.ixvador.bot.perception.Perception;
import dev.ixvador.bot.survival.Survival;
import dev.ixvador.bot.world.Mining;
import dev.ixvador.config.Settings;
import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.BodyProfile;
import dev.ixvador.platform.BodySpec;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.DamageKind;
import dev.ixvador.platform.EffectsSnapshot;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameHorse;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameRule;
import dev.ixvador.platform.GameSound;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.ItemType;
import dev.ixvador.platform.Items;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.Pose;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.SoundGroup;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.Box;
import dev.ixvador.util.ChunkTickets;
import dev.ixvador.util.Face;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

/**
 * One practice bot — a <em>thin state + facade layer</em> over the
 * sub-systems ({@link Motor} movement, {@link Combat}, {@link Mining}, the
 * {@link Brain}, {@link Survival}, {@link PearlAbility}, {@link Perception}).
 * It owns the shared state (the GameEntity, skin/difficulty/aim/hunger) and
 * provides the small public API the other managers call.
 */
public final class Bot {

    private static final double EYE_HEIGHT = 1.62;

    /** Lifetime handed to the temporary-block registry for leaf blocks the bot places. */
    private static final int LEAF_LIFETIME_TICKS = 2000;

    private final BotManager manager;
    private final UUID id;
    private final String name;
    private String visualName;
    private SkinData skin;
    private final BotDifficulty difficulty;

    // Mutable per-bot settings.
    private String groupName;
    private UUID targetPlayer;
    private int aggression;          // 0..10
    private boolean shouldRespawn = true;
    /** Server tick before which the bot may not ride a horse. */
    private long horseRideBlockedUntil;
    /** Terminator only: consumable Totem in the offhand. */
    private boolean terminatorTotemAvailable = true;
    /** Whether the offhand totem has already been handed out. */
    private boolean terminatorTotemIssued;
    private int kills;

    // The live GameEntity (null while de-spawned).
    private BotBody entity;

    // Shared state components.
    private final Progression progression;
    private final BotInventory inventory;
    private final Hunger hunger = new Hunger();

    // Sub-systems (constructed in the ctor body so they can call back into Bot).
    private Motor motor;
    private Combat combat;
    private Mining mining;
    private Brain brain;
    private Survival survival;
    private PearlAbility ability;
    private Perception perception;
    private IdleBehavior idle;
    private EndBehavior endBehavior;

    // Per-tick counters shared across systems.
    private int aliveTicks;

    // Aim state (read by applyAim()).
    private Float targetYaw;
    private Float targetPitch;

    // Pose state — sneaking and swimming crawl.
    private boolean sneaking;
    private boolean swimmingPose;

    // Environment memory.
    private Vec3 lastFireSourcePos;

    private int blocksPlacedInWindow;
    private long lastBlockWindowReset;

    // Chunk force-load tickets held around the bot's position.
    private final Set<Long> chunkTickets = new HashSet<>();
    private GameWorld ticketWorld;

    // Last known location of this body, so pos()/world() still answer while entity() is null.
    // Updated while an entity exists (every tick() / onEntityTeleported() does it).
    private Vec3 lastKnownPos;
    /** World name, resolved through the server when needed. */
    private String lastKnownWorld;

    // ── Pending pillar block queue ───────────────────────────────────────
    // Non-null while a pillar block waits for the bot to rise above its cell.
    // Ticked from tick().
    private Pos pendingPillar;
    private int pendingPillarTicks;
    private Runnable pendingPillarDone;
    /** Target the current pillar was queued against; {@code null} when no
     *  build is active. Cleared on finish or target change. */
    private UUID pendingPillarTarget;

    /** A way back: the portal, and the world and position it leads back to. */
    public record WayBack(Vec3 portal, UUID backWorld, Vec3 backPos) {}
    /** Ways back, keyed by the world they lead out of. */
    private final Map<UUID, WayBack> waysBack = new HashMap<>();

    Bot(BotManager manager, UUID id, String name, String visualName, SkinData skin,
               BotDifficulty difficulty) {
        this.manager = manager;
        this.id = id;
        this.name = name;
        // A null or blank display name falls back to the internal name.
        this.visualName = visualName == null || visualName.isBlank() ? name : visualName;
        this.skin = skin;
        this.difficulty = difficulty;

        // Simple components (constructor-safe).
        this.progression = new Progression(this, difficulty);
        this.inventory = new BotInventory(this);

        // The sub-system components hold a reference back to this Bot (that's how
        // they reach the GameEntity + facade); they're constructed here, in the ctor body.
        createRuntime();
    }

    /** (Re)creates the throwaway per-match runtime — movement controller,
     *  combat, mining, brain, survival, ability, perception — leaving the
     *  identity state (GameEntity, inventory, progression, aggression) untouched. */
    private void createRuntime() {
        this.motor = new Motor(this);
        this.combat = new Combat(this);
        this.mining = new Mining(this);
        this.brain = new Brain(this);
        this.survival = new Survival(this);
        this.ability = new PearlAbility(this);
        this.perception = new Perception(this);
    }

    // ── Identity ─────────────────────────────────────────────────────────

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String visualName() {
        return visualName;
    }

    /** Display name override, live-applied to the body's name tag. */
    public void setVisualName(String visualName) {
        this.visualName = visualName;
        if (entity != null) {
            entity.setCustomName(Component.text(visualName));
        }
    }

    public SkinData skin() {
        return skin;
    }

    /** Re-skin: applies to the live body immediately. */
    public void setSkin(SkinData skin) {
        this.skin = skin;
        if (entity != null) {
            entity.setProfile(bodyProfile());
        }
    }

    public BotDifficulty difficulty() {
        return difficulty;
    }

    public String groupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /** The effective group — its live, registry-backed definition — or null when
     *  standalone / the group was deleted out from under a stale {@link #groupName}. */
    public BotGroup group() {
        return groupName == null ? null : manager.group(groupName);
    }

    public int aggression() {
        return aggression;
    }

    public void setAggression(int aggression) {
        // Values outside 0..10 are clamped, not rejected.
        this.aggression = Math.max(0, Math.min(10, aggression));
    }

    public boolean shouldRespawn() {
        return shouldRespawn;
    }

    public void setShouldRespawn(boolean v) {
        this.shouldRespawn = v;
    }

    public int kills() {
        return kills;
    }

    public void incrementKills() {
        kills++;
    }

    public long horseRideBlockedUntil() { return horseRideBlockedUntil; }
    /**
     * Negative ticks are clamped to 0, which never blocks, because server ticks are not negative.
     */
    public void setHorseRideBlockedUntil(long tick) { this.horseRideBlockedUntil = Math.max(0L, tick); }
    public boolean isHorseRidingBlocked() {
        return Platform.server().currentTick() < horseRideBlockedUntil;
    }
    public void blockHorseRidingForSeconds(int seconds) {
        // A block only ever extends, never shortens, and lasts at least one second at 20 ticks per
        // second. Calling with 3 at tick 1000 blocks riding until tick 1060.
        long until = Platform.server().currentTick() + Math.max(1, seconds) * 20L;
        if (until > horseRideBlockedUntil) horseRideBlockedUntil = until;
    }

    public boolean terminatorTotemAvailable() { return terminatorTotemAvailable; }
    public void setTerminatorTotemAvailable(boolean v) { terminatorTotemAvailable = v; }

    /** Marks the offhand totem as handed out. */
    void markTotemIssued() { terminatorTotemIssued = true; }

    public boolean shouldHoldTotemInOffhand() {
        return difficulty == BotDifficulty.TERMINATOR
                && terminatorTotemAvailable
                && getItem(EquipSlot.OFF_HAND).type() == Items.TOTEM_OF_UNDYING;
    }

    public void onTotemConsumed() {
        // Both flags are cleared before the restore, so the offhand can no longer get a totem. It
        // receives a shield or nothing.
        terminatorTotemAvailable = false;
        terminatorTotemIssued = false;
        if (combat.isBlocking()) combat.stopBlock();
        restoreDefaultOffhand();
    }

    /** Restores the normal offhand layer after combat equipment changes. */
    public void restoreDefaultOffhand() {
        if (combat.isBlocking()) combat.stopBlock();
        // The first branch issues the totem once per availability. After that, the totem is kept
        // only while it actually sits in the offhand. Once issued and then displaced, the offhand
        // falls through to the shield or to empty.
        if ((difficulty == BotDifficulty.TERMINATOR && terminatorTotemAvailable && !terminatorTotemIssued)
                || shouldHoldTotemInOffhand()) {
            terminatorTotemIssued = true;
            setItem(EquipSlot.OFF_HAND, GameItem.of(Items.TOTEM_OF_UNDYING));
            combat.setHasShield(false);
        } else if (progression.canUseShield()) {
            setItem(EquipSlot.OFF_HAND, GameItem.of(Items.SHIELD));
            combat.setHasShield(true);
        } else {
            setItem(EquipSlot.OFF_HAND, GameItem.empty());
            combat.setHasShield(false);
        }
    }

    // ── Sub-system accessors ────────────────────────────────────────────────

    public BotManager manager() {
        return manager;
    }

    /** Live plugin settings. */
    public Settings settings() {
        return manager.plugin().settings();
    }

    public Progression progression() {
        return progression;
    }

    public BotInventory inventory() {
        return inventory;
    }

    public Hunger hunger() {
        return hunger;
    }

    public Motor motor() {
        return motor;
    }

    public Combat combat() {
        return combat;
    }

    public Mining mining() {
        return mining;
    }

    public Brain brain() {
        return brain;
    }

    public Survival survival() {
        return survival;
    }

    public PearlAbility ability() {
        return ability;
    }

    public Perception perception() {
        return perception;
    }

    /** Remembers the way back out of {@code here}. */
    public void rememberWayBack(GameWorld here, Vec3 portal, GameWorld back, Vec3 backPos) {
        waysBack.put(here.id(), new WayBack(portal, back.id(), backPos));
    }

    public WayBack wayBack(GameWorld here) {
        return here == null ? null : waysBack.get(here.id());
    }

    public void forgetWaysBack() {
        waysBack.clear();
    }

    /** The active idle behavior, if any. */
    public IdleBehavior idle() {
        return idle;
    }

    public void setIdle(IdleBehavior idle) {
        this.idle = idle;
    }

    /**
     * Switches the bot into its end-of-match behavior. Rebuilds the per-match
     * runtime but keeps the identity/progression state.
     */
    void endMatch(boolean botsWon) {
        if (idle != null) idle.release();
        // The pillar is cancelled and boats, navigation and mining are cleared before
        // createRuntime. After that call the old brain and mining instances can no longer be
        // reached to clean up. The pillar fields live on Bot itself and would otherwise carry into
        // the end phase.
        cancelPendingPillar();
        brain.mlg().discardBoats();
        brain.navigator().reset();
        mining.cancel();
        createRuntime();
        // Dismounting happens on the body, and a horse is handed back to the manager rather than
        // left behind.
        if (entity != null) {
            GameEntity v = entity.vehicle();
            if (v != null) {
                v.removePassenger(entity);
                if (v instanceof GameHorse h) {
                    manager.releaseHorse(h);
                }
            }
            entity.clearActiveItem();
            entity.setGliding(false);
            inventory.restorePreferredMainHand();
        }
        setSneaking(false);
        setSwimmingPose(false);
        endBehavior = new EndBehavior(this, botsWon);
    }

    /** Drops the end-of-match behavior, if any. */
    void clearEndBehavior() {
        if (endBehavior != null) {
            endBehavior = null;
            setSneaking(false);
        }
    }

    /** True while a controller owns real-player capacity for this bot. */
    public boolean capacityLocked() {
        return manager.tactics().isControllingBot(this);
    }

    // ── GameEntity & location ─────────────────────────────────────────────

    public BotBody entity() {
        return entity;
    }

    public boolean isAlive() {
        return entity != null && entity.isValid() && !entity.isDead();
    }

    public GameWorld world() {
        return entity != null ? entity.world()
                : lastKnownWorld == null ? null : Platform.server().world(lastKnownWorld);
    }

    public Vec3 pos() {
        // A bot that never spawned reports the origin, not null.
        return entity != null ? entity.position() : lastKnownPos == null ? Vec3.ZERO : lastKnownPos;
    }

    /** Current location, or the last known one while despawned; null when
     *  there is no recorded spot in a known world. */
    public Place location() {
        // A last-known world that is no longer loaded makes this return null.
        return entity != null ? entity.place()
                : (lastKnownPos != null && world() != null ? new Place(world(), lastKnownPos) : null);
    }

    public Pos blockPos() {
        return pos().toPos();
    }

    public Vec3 eyePos() {
        return pos().add(0, eyeHeight(), 0);
    }

    public double eyeHeight() {
        return entity == null ? EYE_HEIGHT : entity.eyeHeight();
    }

    public double height() {
        return entity == null ? 1.8 : entity.height();
    }

    public float yaw() {
        return entity == null ? 0.0f : entity.yaw();
    }

    public float pitch() {
        return entity == null ? 0.0f : entity.pitch();
    }

    public Face facing() {
        return Face.fromYaw(yaw());
    }

    public Vec3 lookVector() {
        return Vec3.fromRotation(yaw(), pitch());
    }

    public Vec3 forwardVector() {
        return Vec3.fromRotation(yaw(), 0.0f).normalize();
    }

    public Box boundingBox() {
        return entity == null ? Box.EMPTY : entity.boundingBox();
    }

    // ── Health ────────────────────────────────────────────────────────────

    public float health() {
        return entity == null ? 0.0f : (float) entity.health();
    }

    public float maxHealth() {
        // While despawned, the configured bot health stands in for the body's maximum.
        return entity == null ? (float) settings().botHealth.value()
                : (float) entity.maxHealth();
    }

    public void setHealth(double v) {
        // Health is clamped to 0..maxHealth, and a dead body is left untouched.
        if (entity != null && !entity.isDead()) {
            entity.setHealth(Math.max(0.0, Math.min(maxHealth(), v)));
        }
    }

    // ── Movement (delegate to Motor) ───────────────────────────────────────

    public boolean onGround() {
        return motor.onGround();
    }

    public boolean horizontalCollision() {
        return motor.horizontalCollision();
    }

    public Vec3 velocity() {
        return motor.velocity();
    }

    public boolean isInWater() {
        return entity != null && (entity.isInWater() || entity.isUnderWater());
    }

    public boolean isEyeInWater() {
        return entity != null && entity.isUnderWater();
    }

    public boolean isInLava() {
        return entity != null && entity.isInLava();
    }

    public boolean isOnFire() {
        return entity != null && entity.fireTicks() > 0;
    }

    public boolean isRiding() {
        return entity != null && entity.isInsideVehicle();
    }

    public GameEntity vehicle() { return entity == null ? null : entity.vehicle(); }

    public int aliveTicks() {
        return aliveTicks;
    }

    /** Cheap per-bot throttle: true on ~1 of every {@code ticks}, de-synced across bots. */
    public boolean tickDelay(int ticks) {
        // The offset is the low 8 bits of the id hash (0..255), so bots with different ids hit the
        // same divisor on different ticks. With ticks = 20, an offset of 37 and aliveTicks = 3, (3
        // + 37) % 20 == 0 fires. ticks must be positive, or the modulo throws.
        return (aliveTicks + (id.hashCode() & 0xFF)) % ticks == 0;
    }

    // ── Perception helpers ─────────────────────────────────────────────────

    public double distanceTo(Vec3 p) {
        return pos().distanceTo(p);
    }

    public double distanceTo(GameEntity e) {
        return pos().distanceTo(e.position());
    }

    /** Whether an unobstructed line exists from this bot's eyes to {@code target}. */
    public boolean canSee(Vec3 target) {
        GameWorld w = world();
        return w != null && WorldUtil.clearLine(w, eyePos(), target);
    }

    public Vec3 lastFireSourcePos() {
        return lastFireSourcePos;
    }

    public void rememberFireSource(Vec3 p) {
        if (p != null) {
            lastFireSourcePos = p;
        }
    }

    public void clearFireSourceMemory() {
        lastFireSourcePos = null;
    }

    // ── Targeting ──────────────────────────────────────────────────────────

    public UUID targetPlayerId() {
        return targetPlayer;
    }

    public void setTargetPlayer(UUID id) {
        // The guard skips notification while the runtime is still being built, and also when the
        // same id is set again. The brain is told before the field changes, so the old id is still
        // visible to it.
        if (brain != null && !Objects.equals(targetPlayer, id)) {
            brain.onTargetChanged();   // let the brain drop state tied to the OLD target
            endPillarBuild();          // a switch ends the build bound to the old target
        }
        this.targetPlayer = id;
    }

    public GamePlayer target() {
        GamePlayer p = targetPlayer == null ? null : Platform.server().player(targetPlayer);
        // Players that may not be hunted are ignored, unless they are the forced target.
        if (p != null && !p.uuid().equals(manager.forcedTarget())
                && !manager.policy().canBeHunted(p)) {
            // The forced target bypasses the hunting policy. Every other player the policy rejects
            // reads as no target at all.
            return null;
        }
        return p;
    }

    /**
     * The nearest eligible player. Players in another world count as very far
     * away, so they are picked only when nobody eligible shares the bot's world.
     * Returns {@code null} when no player is eligible.
     */
    public GamePlayer fallbackTarget() {
        GamePlayer best = null;
        double bestDist = Double.MAX_VALUE;
        GameWorld w = world();
        Vec3 p = pos();
        for (GamePlayer pl : Platform.server().onlinePlayers()) {
            if (!manager.isEligibleTarget(pl)) continue;
            // 1e7 keeps any same-world player ahead of every other-world one. Among other-world
            // players the first one iterated wins, because ties do not replace. While the bot has
            // no world, every player counts as other-world.
            double d = pl.world().equals(w) ? p.distanceTo(pl.position()) : 1.0e7;
            if (d < bestDist) { bestDist = d; best = pl; }
        }
        return best;
    }

    /** Whether the target is within the given horizontal distance. */
    public boolean isWithinToweringRange(GamePlayer target, double maxHorizontalDistance) {
        return horizontalDistanceTo(target) <= maxHorizontalDistance;
    }

    public double horizontalDistanceTo(GamePlayer target) {
        // Infinity makes every range check fail for a missing, dead or other-world target.
        if (target == null || target.isDead() || !target.world().equals(world())) {
            return Double.POSITIVE_INFINITY;
        }
        Vec3 p = pos();
        return Math.hypot(target.position().x() - p.x(), target.position().z() - p.z());
    }

    // ── Aim ────────────────────────────────────────────────────────────────

    /** Sets the desired look direction (applied + eased each tick). */
    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(eyePos());
        targetYaw = d.yaw();
        targetPitch = d.pitch();
    }

    public void lookAtBlock(Pos p) {
        lookAt(Vec3.center(p));
    }

    public void lookDirection(Vec3 dir) {
        lookAt(eyePos().add(dir));
    }

    /** Whether the bot is already faced close enough to its target to strike. */
    public boolean isLookingAtTarget(float tolerance) {
        // With no aim target there is nothing to turn toward, so the bot counts as already facing
        // it.
        if (targetYaw == null || targetPitch == null) return true;
        float dy = Math.abs(wrapDegrees(yaw() - targetYaw));
        float dp = Math.abs(pitch() - targetPitch);
        return dy <= tolerance && dp <= tolerance;
    }

    /** Sets pitch AND target instantly. */
    public void setPitchNow(float pitch) {
        targetPitch = pitch;
        // The other axis is filled with its current value. Otherwise applyAim would return early
        // on the null and skip this axis too.
        if (targetYaw == null) {
            targetYaw = yaw();
        }
        if (entity != null) {
            entity.setRotation(yaw(), pitch);
        }
    }

    /** Sets yaw AND target instantly, turning the body along. */
    public void setYawNow(float yaw) {
        targetYaw = yaw;
        if (targetPitch == null) {
            targetPitch = pitch();
        }
        if (entity != null) {
            entity.setRotation(yaw, pitch());
            entity.setBodyYaw(yaw);
        }
    }

    /** Nudges the bot's heading instantly by {@code delta} degrees. */
    public void addYaw(float delta) {
        setYawNow(yaw() + delta);
    }

    /**
     * Eases current aim toward {@link #targetYaw}/{@link #targetPitch}. A smoothness
     * of at most 50 snaps straight onto the target; above 50 each tick covers
     * {@code 50 / smoothness} of the remaining turn. Pitch is clamped to ±90°.
     */
    private void applyAim() {
        if (entity == null || targetYaw == null || targetPitch == null) {
            return;
        }
        int smoothness = settings().aimSmoothness.value();
        float yaw;
        float pitch;
        if (smoothness <= 0) {
            yaw = targetYaw;
            pitch = targetPitch;
        } else {
            // Smoothness 1..50 gives a factor of 1 and snaps just like 0 does. Above 50 the step
            // shrinks: 100 covers half the remaining turn each tick, 200 covers a quarter.
            float factor = 50.0f / Math.max(50.0f, smoothness);
            // Yaw goes through wrapDegrees so the bot takes the short way round. From 170 toward
            // -170 the delta wraps from -340 to +20. Pitch has no wraparound, so it is eased
            // directly.
            yaw = yaw() + wrapDegrees(targetYaw - yaw()) * factor;
            pitch = pitch() + (targetPitch - pitch()) * factor;
        }
        // The clamp runs after easing, so a snapped target outside ±90° still ends up as a legal
        // pitch.
        pitch = Math.max(-90.0f, Math.min(90.0f, pitch));
        entity.setRotation(yaw, pitch);
        // Keep the body turned with the head.
        entity.setBodyYaw(yaw);
    }

    public static float wrapDegrees(float v) {
        // Java's % keeps the sign of the dividend, so both corrections are needed. The result lies
        // in [-180, 180): -190 becomes 170, and 540 becomes 180, which becomes -180.
        float f = v % 360.0f;
        if (f >= 180.0f) {
            f -= 360.0f;
        }
        if (f < -180.0f) {
            f += 360.0f;
        }
        return f;
    }

    // ── Pose ─────────────────────────────────────────────────────────────

    public boolean isSneaking() {
        return sneaking;
    }

    /** Sneak toggles route through here so the body's pose follows. */
    public void setSneaking(boolean sneak) {
        // An unchanged value returns early, so repeated calls never resend the pose.
        if (sneaking == sneak) return;
        sneaking = sneak;
        refreshPose();
    }

    /** Swimming crawl toggles route through here so the body's pose follows. */
    public void setSwimmingPose(boolean swim) {
        if (swimmingPose == swim) return;
        swimmingPose = swim;
        refreshPose();
    }

    public boolean isSwimmingPose() {
        return swimmingPose;
    }

    /** Gliding wins over both poses; swimming wins over sneaking. */
    private void refreshPose() {
        if (entity == null) return;
        // While gliding, the pose is left alone. The flags are still stored and take effect on the
        // next refresh after gliding ends.
        if (entity.isGliding()) return;
        if (swimmingPose) {
            entity.setPose(Pose.SWIMMING, true);
        } else if (sneaking) {
            entity.setPose(Pose.SNEAKING, true);
        } else {
            entity.setPose(Pose.STANDING, false);
        }
    }

    /**
     * Resets to standing upright: stops walking, drops the sneak and swim
     * poses, and stops swimming.
     */
    public void stand() {
        motor.stopWalk();
        setSneaking(false);
        setSwimmingPose(false);
        motor.setShouldBeSwimming(false);
    }

    public void swing() {
        if (entity != null) {
            entity.swingMainHand();
        }
    }

    // ── Inventory / equipment ───────────────────────────────────────────────

    public GameItem getItem(EquipSlot slot) {
        if (entity == null) return GameItem.empty();
        return entity.item(slot);
    }

    /** Sets an equipment slot on the body and notifies the inventory. */
    public void setItem(EquipSlot slot, GameItem stack) {
        if (entity == null) return;
        GameItem s = stack == null ? GameItem.empty() : stack;
        entity.setItem(slot, s, true);
        inventory.onEquipmentChanged(slot, s);
    }

    public GameItem mainHand() {
        return getItem(EquipSlot.HAND);
    }

    // ── Block placement ──────────────────────────────────────────────────

    /**
     * Places a block as the bot: holds the material, aims at the cell, places
     * it, swings and plays the placement sound. Subject to the placement cap
     * (10 blocks per 10 seconds), chunk load, replaceability (leaves need a
     * supporting block) and the living-entity overlap check.
     *
     * @param allowSelfOverlap whether the block may overlap the bot's own bounding box
     */
    public boolean placeBlock(Pos pos, BlockType material, boolean allowSelfOverlap) {
        GameWorld w = world();
        if (w == null || entity == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The window is fixed, not sliding. It restarts only once more than 10 s of wall-clock
        // time have passed since the last restart, no matter how the server tick rate varies.
        // lastBlockWindowReset starts at 0, so the first call always opens a window.
        if (now - lastBlockWindowReset > 10_000L) {
            blocksPlacedInWindow = 0;
            lastBlockWindowReset = now;
        }
        // Only successful placements count toward the cap. A refused attempt never uses up a slot.
        if (blocksPlacedInWindow >= 10) {
            return false;
        }

        if (!WorldUtil.isLoaded(w, pos)) {
            return false;
        }
        // Leaves use their own support rule instead of the plain replaceability test, and are
        // registered as temporary blocks after placement.
        if (material == Blocks.OAK_LEAVES) {
            if (!canPlaceLeafAt(pos)) return false;
        } else if (!WorldUtil.canBeReplaced(w, pos)) {
            return false;
        }
        if (wouldTrapLivingEntity(pos, allowSelfOverlap)) return false;

        // Hold the placed material.
        if (getItem(EquipSlot.HAND).type() != ItemType.of(material)) {
            // All refusal checks run before this line, so a rejected placement never swaps the
            // held item. The hand is rewritten only when the type differs, which avoids a needless
            // equipment update per block.
            setItem(EquipSlot.HAND, GameItem.of(ItemType.of(material)));
        }
        lookAt(Vec3.center(pos));

        GameBlock b = w.block(pos);
        b.place(material);
        swing();
        SoundGroup sounds = b.soundGroup();
        // Volume is the average of the group's volume and 1, and pitch is scaled by 0.8. A group
        // at volume 1.0 and pitch 1.0 plays at 1.0 and 0.8.
        w.playSound(Vec3.center(pos), sounds.placeSound(),
                SoundCategory.BLOCKS, (sounds.volume() + 1f) / 2f, sounds.pitch() * 0.8f);
        blocksPlacedInWindow++;
        if (material == Blocks.OAK_LEAVES) {
            manager.temporaryBlocks().add(w, pos, Blocks.OAK_LEAVES, LEAF_LIFETIME_TICKS);
        }
        // The cell has just changed, so cached paths through it are invalidated after the block is
        // placed.
        manager.plugin().pathService().invalidate(w, pos);
        return true;
    }

    public boolean placeBlock(Pos pos, BlockType material) {
        return placeBlock(pos, material, false);
    }

    /**
     * A leaf may go here only if the cell is replaceable and free of fluid and
     * touches a fluid-free, occluding, non-leaf block below or at a side
     * (N/S/E/W).
     */
    public boolean canPlaceLeafAt(Pos pos) {
        GameWorld w = world();
        if (!WorldUtil.canBeReplaced(w, pos) || WorldUtil.hasFluid(w, pos)) return false;
        for (Pos check : new Pos[] {
            pos.below(), pos.relative(Face.NORTH), pos.relative(Face.SOUTH),
            pos.relative(Face.EAST), pos.relative(Face.WEST)
        }) {
            BlockType type = w.type(check.x(), check.y(), check.z());
            if (!type.is(BlockTrait.AIR) && !WorldUtil.hasFluid(w, check)
                    && !type.is(BlockTrait.LEAVES) && type.is(BlockTrait.OCCLUDING)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the cell would overlap the bot itself (unless allowed) or another living entity. */
    private boolean wouldTrapLivingEntity(Pos pos, boolean allowSelfOverlap) {
        // The unit cube of the target cell. The bot's own body is handled by the first check, and
        // the loop skips it.
        Box box = new Box(pos.x(), pos.y(), pos.z(), pos.x() + 1, pos.y() + 1, pos.z() + 1);
        if (!allowSelfOverlap && boundingBox().overlaps(box)) return true;
        for (GameEntity e : world().nearbyEntities(box)) {
            // Only living entities that are not dead block placement. Items, projectiles and
            // corpses do not.
            if (e != entity && e instanceof GameLiving le && !le.isDead()) {
                return true;
            }
        }
        return false;
    }

    // ── Pending pillar queue ─────────────────────────────────────────────────

    /** Queues a pillar block to place once the bot has risen above it;
     *  {@code onDone} runs when the queued block is finished or cancelled. */
    public void queuePillarBlock(Pos feetBlock, Runnable onDone) {
        pendingPillar = feetBlock;
        pendingPillarTicks = 0;
        pendingPillarDone = onDone;
        // Bind the build to the target it was queued against.
        GamePlayer queuedFor = target();
        pendingPillarTarget = queuedFor == null ? null : queuedFor.uuid();
    }

    /** Drops the current build's binding to its target. */
    public void endPillarBuild() {
        pendingPillarTarget = null;
    }

    public boolean hasPendingPillar() {
        return pendingPillar != null;
    }

    /** Drops a queued pillar, still running its completion callback. */
    public void cancelPendingPillar() {
        if (pendingPillar != null) {
            finishPendingPillar();
        }
    }

    private void tickPendingPillar() {
        if (pendingPillar == null) {
            return;
        }
        // A queued block gets about a dozen ticks. It is placed once the feet are a full block
        // above the cell. The build gives up after 12 ticks, or after 2 ticks if the bot is back
        // on the ground below target.y + 0.5.
        pendingPillarTicks++;
        Pos target = pendingPillar;
        boolean placed = false;
        // Wait until the bot's feet are above the target cell.
        if (pos().y() >= target.y() + 1.0 && WorldUtil.canBeReplaced(world(), target)) {
            placed = placeBlock(target, Blocks.COBBLESTONE, false);
            GamePlayer current = target();
            // Credit goes to the brain only while the current target is the one the build was
            // queued against. A null binding never matches, so pillars queued with no target, or
            // unbound by endPillarBuild, place blocks without crediting the brain.
            if (placed && brain != null && current != null
                    && current.uuid().equals(pendingPillarTarget)) {
                brain.noteBuildBlockPlaced();
            }
        }
        // Finish on placement, on timeout, or once the bot has landed below the cell.
        if (placed || pendingPillarTicks > 12
                || (pendingPillarTicks > 2 && onGround() && pos().y() < target.y() + 0.5)) {
            finishPendingPillar();
        }
    }

    private void finishPendingPillar() {
        // All pending fields are cleared before the callback runs. The callback may therefore
        // queue a new pillar without it being wiped straight after.
        Runnable done = pendingPillarDone;
        pendingPillar = null;
        pendingPillarDone = null;
        pendingPillarTarget = null;
        if (done != null) {
            done.run();
        }
    }

    // ── Interaction ───────────────────────────────────────────────────────

    /**
     * Opens a closed door, fence gate or trapdoor as the bot. Iron doors and
     * trapdoors are excluded. Stops walking, aims, swings, opens the block and
     * plays the matching open sound.
     */
    public boolean tryOpen(Pos pos) {
        GameWorld w = world();
        GameBlock b = w.block(pos);
        BlockType m = b.type();
        boolean openable = (m.is(BlockTrait.DOOR) || m.is(BlockTrait.FENCE_GATE) || m.is(BlockTrait.TRAPDOOR))
                && m != Blocks.IRON_DOOR && m != Blocks.IRON_TRAPDOOR;
        if (!openable || !b.isOpenable() || b.isOpen()) {
            return false;
        }
        motor.stopWalk();          // stand still while doing it
        lookAt(Vec3.center(pos));
        swing();
        b.setOpen(true);
        GameSound s = m.is(BlockTrait.DOOR) ? Sounds.BLOCK_WOODEN_DOOR_OPEN
                : m.is(BlockTrait.FENCE_GATE) ? Sounds.BLOCK_FENCE_GATE_OPEN : Sounds.BLOCK_WOODEN_TRAPDOOR_OPEN;
        // Pitch varies randomly between 0.9 and 1.0.
        w.playSound(Vec3.center(pos), s, SoundCategory.BLOCKS, 1f,
                0.9f + ThreadLocalRandom.current().nextFloat() * 0.1f);
        return true;
    }

    // ── Spawn / despawn / snapshots ─────────────────────────────────────────

    /** The profile the body spawns with; carries the skin texture when the skin is valid. */
    BodyProfile bodyProfile() {
        boolean hasSkin = skin != null && skin.valid();
        // Texture value and signature are both passed, or both null. A skin that is not valid
        // spawns without a texture.
        return new BodyProfile(
                profileName(), this.id,
                hasSkin ? skin.value() : null, hasSkin ? skin.signature() : null);
    }

    /**
     * The body's profile name: the bot name stripped to {@code [A-Za-z0-9_]},
     * cut to 16 characters, or {@code "Bot"} when nothing is left. The display
     * name is not affected.
     */
    public String profileName() {
        // Characters are stripped before the length cut, so the result is at most 16 valid
        // characters. "Bot!" gives "Bot", and a name of only symbols gives "Bot".
        String n = name.replaceAll("[^A-Za-z0-9_]", "");
        if (n.isEmpty()) {
            n = "Bot";
        }
        if (n.length() > 16) {
            n = n.substring(0, 16);
        }
        return n;
    }

    /** Spawns the GameEntity at the given location, first moving the spawn point
     *  up out of lava if it lies in lava. */
    BotBody spawnEntity(Place loc) {
        // Only y moves. A lava spawn keeps its x and z.
        Place safe = adjustOutOfLava(loc);
        Settings s = settings();
        GameWorld w = safe.world();
        this.entity = w.spawnBotBody(safe, new BodySpec(
                bodyProfile(), Component.text(visualName), s.showNameTag.on(),
                s.botHealth.value(), BotManager.BOT_MARK, this.id.toString()));
        holdPortalCooldown(entity);
        aliveTicks = 0;
        // Aim targets left from the previous life are dropped, so applyAim does not turn the fresh
        // body toward them.
        targetYaw = null;
        targetPitch = null;
        sneaking = false;       // fresh pose state every spawn
        swimmingPose = false;
        // Record location before the manager's spawn bookkeeping runs.
        this.lastKnownWorld = entity.world().name();
        // The last-known location is recorded before the manager's spawn hook runs, so pos() and
        // world() already answer there.
        this.lastKnownPos = entity.position();
        motor.onRespawn();
        updateChunkTickets(true);
        // The manager hook runs last, after motor reset and chunk tickets.
        manager.onEntitySpawned(this);
        return entity;
    }

    /** If the requested spawn point (or the block below it) is lava, moves the y up;
     *  X/Z stay untouched. */
    private static Place adjustOutOfLava(Place loc) {
        GameWorld gw = loc.world();
        Pos p = loc.blockPos();
        if (!WorldUtil.isLava(gw, p) && !WorldUtil.isLava(gw, p.below())) return loc;
        // Look up to 20 blocks up for two blocks of air; failing that, use the
        // column's highest block + 1.
        for (int i = 0; i < 20; i++) {
            // Step 0 is the spawn cell itself. Up to 20 cells are tried, each needing air in the
            // cell and in the one above for a standing body.
            Pos check = p.above(i);
            if (WorldUtil.isAir(gw, check) && WorldUtil.isAir(gw, check.above())) {
                return loc.withY(check.y());
            }
        }
        // This fallback may still land in lava if the highest block is lava.
        int surface = WorldUtil.highestY(gw, p.x(), p.z()) + 1;
        return loc.withY(surface);
    }

    /**
     * Resets every per-match system for a fresh match, while PRESERVING the bot's
     * identity (id, name, skin) and its progression.
     */
    void resetRuntime() {
        // The pending pillar is stored on Bot, not in the runtime, so it must be finished here.
        // Its callback runs before the old brain is discarded.
        cancelPendingPillar();        // a queued pillar must not outlive the match
        brain.mlg().discardBoats();
        brain.navigator().reset();
        mining.cancel();
        createRuntime();
        // Progression, inventory and identity survive. Only the per-match behavior state is
        // dropped.
        idle = null;
        endBehavior = null;
        // progression is intentionally NOT reset.
    }

    /** De-spawns the GameEntity, removing it if still valid. */
    void despawnEntity() {
        if (entity != null) {
            lastKnownPos = entity.position();
            lastKnownWorld = entity.world().name();
            mining.cancel();
            if (entity.isValid()) {
                // An entity that is already invalid is not removed again. Its position is still
                // recorded.
                entity.remove();
            }
        }
        entity = null;
        brain.mlg().discardBoats();
        releaseChunkTickets();
        manager.plugin().debugRenderer().clear(id);
    }

    /** Drops the GameEntity reference after a death, without removing the entity. */
    void markDead() {
        // After a death the game owns the corpse, so the body is only forgotten, never removed.
        // The location is still recorded for pos() and location().
        if (entity != null) {
            lastKnownPos = entity.position();
            lastKnownWorld = entity.world().name();
        }
        mining.cancel();
        entity = null;
        brain.mlg().discardBoats();
        releaseChunkTickets();
        manager.plugin().debugRenderer().clear(id);
    }

    /** Callback after a GameEntity teleport/world-move: re-anchors
     *  {@link #lastKnownPos}/{@link #lastKnownWorld}, moves the chunk tickets
     *  and resets the navigator. */
    public void onEntityTeleported() {
        if (entity != null) {
            this.lastKnownWorld = entity.world().name();
            this.lastKnownPos = entity.position();
        }
        updateChunkTickets(true);
        // The navigator's path was planned from the old position, so it is reset after any
        // teleport.
        brain.navigator().reset();
    }

    // ── Relocation ─────────────────────────────────────────────

    /** Moves the bot to {@code dest}. Within the same world the body is teleported;
     *  across worlds it is removed and respawned, carrying equipment, health,
     *  fire, air and effects over explicitly. Spawns a body if none is live.
     *  Never touches progression. */
    void relocate(Place dest) {
        if (entity == null || !entity.isValid()) {
            spawnEntity(dest);
            return;
        }
        // Worlds are compared by reference. Only the very same world object takes the teleport
        // path.
        if (entity.world() == dest.world()) {
            entity.teleport(dest);
            onEntityTeleported();
            return;
        }

        // Cross-world rebuild: carry every stat by hand.
        double hp = entity.health();
        // Health, fire, air, effects and equipment are captured before the body is removed. The
        // equipment is copied so it survives that removal.
        int fire = entity.fireTicks();
        int air = entity.remainingAir();
        EffectsSnapshot effects = entity.saveEffects();
        Map<EquipSlot, GameItem> equipment = new EnumMap<>(EquipSlot.class);
        for (EquipSlot slot : new EquipSlot[] {EquipSlot.HAND, EquipSlot.OFF_HAND, EquipSlot.HEAD,
                EquipSlot.CHEST, EquipSlot.LEGS, EquipSlot.FEET}) {
            equipment.put(slot, getItem(slot).copy());
        }
        mining.cancel();
        entity.remove();
        entity = null;
        // Tickets are dropped while entity is null. spawnEntity then acquires fresh ones around
        // the new position.
        releaseChunkTickets();
        spawnEntity(dest);
        // Equipment is written straight to the body, bypassing setItem, so
        // inventory.onEquipmentChanged is not called for these slots.
        for (Map.Entry<EquipSlot, GameItem> e : equipment.entrySet()) {
            entity.setItem(e.getKey(), e.getValue(), true);
        }
        // The floor of 0.5 keeps the rebuilt body alive: carried health of 0.2 becomes 0.5. Values
        // above max are cut to maxHealth().
        entity.setHealth(Math.max(0.5, Math.min(maxHealth(), hp)));
        entity.setFireTicks(fire);
        entity.setRemainingAir(air);
        entity.restoreEffects(effects);
        brain.navigator().reset();
    }

    /** Captures a {@link BotSnapshot} of this bot's progression, inventory
     *  and state. While despawned the last known location is used. */
    BotSnapshot snapshot() {
        boolean alive = isAlive();
        Vec3 p = pos();
        List<GameItem> inv = new ArrayList<>(BotInventory.SIZE);
        for (int i = 0; i < BotInventory.SIZE; i++) {
            inv.add(inventory.get(i).copy());
        }
        // The block is stored as ticks remaining, not as an absolute tick. It can then be restored
        // against a different server tick: blocked until 1200 at tick 1000 stores 200.
        long horseLeft = Math.max(0L, horseRideBlockedUntil - Platform.server().currentTick());
        // A dead bot is saved with max health. The world falls back to the live world only when no
        // last-known world was recorded.
        return new BotSnapshot(
                id, name, visualName, skin,
                lastKnownWorld == null && world() != null ? world().name() : lastKnownWorld,
                p.x(), p.y(), p.z(), yaw(), pitch(),
                alive ? health() : maxHealth(),
                hunger.foodLevel(), hunger.saturation(),
                difficulty, progression.phase(), progression.progressionEnabled(), inv,
                getItem(EquipSlot.HAND).copy(),
                getItem(EquipSlot.OFF_HAND).copy(),
                getItem(EquipSlot.HEAD).copy(),
                getItem(EquipSlot.CHEST).copy(),
                getItem(EquipSlot.LEGS).copy(),
                getItem(EquipSlot.FEET).copy(),
                inventory.snapshotPersistentGear(),
                groupName, targetPlayer, shouldRespawn, horseLeft,
                terminatorTotemAvailable, aggression,
                kills, alive);
    }

    /** Applies the non-equipment fields of a snapshot. */
    void applySnapshotState(BotSnapshot s) {
        this.groupName = s.group();
        this.targetPlayer = s.target();
        this.shouldRespawn = s.shouldRespawn();
        // The stored remainder is re-anchored to the current tick: 200 left, restored at tick 50,
        // blocks until 250.
        this.horseRideBlockedUntil = Platform.server().currentTick() + s.horseBlockedTicksLeft();
        this.terminatorTotemAvailable = s.totemAvailable();
        this.aggression = s.aggression();
        this.kills = s.kills();
        hunger.set(s.food(), s.saturation());
        progression.setProgressionEnabled(s.progressionEnabled());
        progression.setPhaseSilently(s.phase());
        // The loop is bounded by both BotInventory.SIZE and the list size. A shorter list leaves the
        // remaining slots as they were.
        for (int i = 0; i < BotInventory.SIZE && i < s.inventory().size(); i++) {
            inventory.set(i, s.inventory().get(i));
        }
        inventory.applyPersistentGear(s.gear());
        this.lastKnownWorld = s.world();
        this.lastKnownPos = new Vec3(s.x(), s.y(), s.z());
    }

    /** Equips the snapshot gear onto a live GameEntity, stamps health/rotation, and
     *  sets the shield flag when a shield is in the offhand. Does nothing while
     *  the GameEntity is not spawned. */
    void applySnapshotEquipment(BotSnapshot s) {
        if (entity == null) return;
        setItem(EquipSlot.HAND, s.mainHand());
        setItem(EquipSlot.OFF_HAND, s.offHand());
        setItem(EquipSlot.HEAD, s.head());
        setItem(EquipSlot.CHEST, s.chest());
        setItem(EquipSlot.LEGS, s.legs());
        setItem(EquipSlot.FEET, s.feet());
        // A stored health of 0 or less means the bot was saved dead, so it comes back at full
        // health. setHealth clamps everything else.
        setHealth(s.health() <= 0 ? maxHealth() : s.health());
        entity.setRotation(s.yaw(), s.pitch());
        // The shield flag is only ever raised here. An offhand without a shield leaves the current
        // flag unchanged.
        if (s.offHand().type() == Items.SHIELD) {
            combat.setHasShield(true);
        }
    }

    /** The last seen body position, or null if the bot has never spawned. */
    public Vec3 lastKnownPos() {
        return lastKnownPos;
    }

    public String lastKnownWorld() {
        return lastKnownWorld;
    }

    /** Keeps tickets on the 3x3 chunks around the bot; unforced calls are throttled to every 20 ticks. */
    private void updateChunkTickets(boolean force) {
        // A forced call ignores the 20-tick throttle. Spawns and teleports use it so tickets
        // follow the body at once.
        if (entity == null || (!force && !tickDelay(20))) {
            return;
        }
        GameWorld w = entity.world();
        Pos block = entity.blockPos();
        // An arithmetic shift floors toward negative infinity, which matches chunk coordinates: x
        // = -1 is chunk -1, and x = -17 is chunk -2.
        int cx = block.x() >> 4;
        int cz = block.z() >> 4;
        Set<Long> wanted = new HashSet<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                wanted.add(ChunkTickets.key(cx + dx, cz + dz));
            }
        }
        // Tickets for a previous world are released first, because the diff below only compares
        // keys and would otherwise keep stale chunks loaded in the old world.
        if (ticketWorld != null && ticketWorld != w) {
            releaseChunkTickets();
        }
        ticketWorld = w;
        ChunkTickets tickets = manager.plugin().chunkTickets();
        for (Iterator<Long> it = chunkTickets.iterator(); it.hasNext();) {
            long k = it.next();
            if (!wanted.contains(k)) {
                tickets.release(w, k);
                it.remove();
            }
        }
        for (long k : wanted) {
            // Set.add returns true only for keys not yet held. Each chunk is therefore acquired
            // once and released once, nine tickets at most.
            if (chunkTickets.add(k)) {
                tickets.acquire(w, k);
            }
        }
    }

    void releaseChunkTickets() {
        // Tickets are released against the world they were acquired in, not the body's current
        // world.
        if (ticketWorld != null) {
            ChunkTickets tickets = manager.plugin().chunkTickets();
            for (long k : chunkTickets) {
                tickets.release(ticketWorld, k);
            }
        }
        chunkTickets.clear();
        ticketWorld = null;
    }

    // ── Ticking ─────────────────────────────────────────────────────────

    /**
     * The per-tick pump: bookkeeping, progression, the pending pillar, then
     * inventory and survival, then the brain, mining and ability, then aim,
     * regeneration and finally the movement controller. Stops early if the
     * entity goes away mid-tick.
     */
    void tick() {
        if (entity == null) {
            return;
        }
        aliveTicks++;
        lastKnownPos = entity.position();
        lastKnownWorld = entity.world().name();
        holdPortalCooldown(entity);
        updateChunkTickets(false);
        progression.tick();
        motor.beginTick();
        tickPendingPillar();
        // No walking of its own while riding a horse.
        if (isRiding() && vehicle() instanceof GameHorse) {
            // Walking is stopped after the pillar tick and before the brain. A horse ride
            // therefore starts each tick with no walk input of the bot's own.
            motor.stopWalk();
        }

        inventory.tick();
        survival.tick();
        // survival.tick() can kill or despawn the body, so the later systems must not run on a
        // null entity.
        if (entity == null) {
            return;
        }
        brain.tick();                          // decides and dispatches an action
        mining.tick();
        ability.tick();
        // The brain, mining or ability may also remove the body, for example through a relocation
        // or death. Aim, regeneration and the motor need a live entity.
        if (entity == null) {
            return;
        }

        applyAim();
        tickRegeneration();
        motor.endTick();                       // movement controller integrates last
    }

    /** Tick after the match ended: only movement and the end-of-match behavior
     *  run; no brain, combat, mining or ability. */
    void tickEnded() {
        if (entity == null) return;
        aliveTicks++;
        lastKnownPos = entity.position();
        lastKnownWorld = entity.world().name();
        holdPortalCooldown(entity);
        updateChunkTickets(false);
        motor.beginTick();
        if (endBehavior == null) {
            // The end behavior is rebuilt lazily if it was cleared or reset while the match stays
            // ended.
            endBehavior = new EndBehavior(this, manager.match().botsWon());
        }
        endBehavior.tick();
        applyAim();
        motor.endTick();
    }

    /** Paused tick: skips movement and all behavior, only holding the body's portal cooldown
     *  and keeping its chunks loaded. */
    void tickPaused() {
        if (entity == null) return;
        holdPortalCooldown(entity);
        updateChunkTickets(false);
    }

    /** Tops the entity's portal cooldown back up to 100 ticks once it drops below 40. */
    public static void holdPortalCooldown(GameEntity e) {
        // The cooldown is topped up well before it runs out, so while this runs every tick it
        // stays between 40 and 100 and never reaches zero.
        if (e.portalCooldown() < 40) {
            e.setPortalCooldown(100);
        }
    }

    private void tickRegeneration() {
        if (entity == null || entity.isDead()) {
            return;
        }
        double hp = entity.health();
        double max = maxHealth();
        // Passive regeneration adds 0.025 health per tick, which is 0.5 per second at 20 ticks per
        // second. It applies only with full air, outside lava and not burning.
        if (hp < max && !isInLava() && !isOnFire() && entity.remainingAir() >= entity.maximumAir()) {
            entity.setHealth(Math.min(max, hp + 0.025));
        }
        // The food system returns a health change: positive heals, negative
        // is applied as starvation damage.
        boolean naturalRegen = !Boolean.FALSE.equals(
                entity.world().gameRule(GameRule.NATURAL_HEALTH_REGENERATION));
        // A missing game-rule value counts as regeneration enabled. Only an explicit false
        // disables it.
        float delta = hunger.tick((float) entity.health(), (float) max, naturalRegen,
                entity.world().difficulty().ordinal());
        if (delta > 0) {
            entity.setHealth(Math.min(max, entity.health() + delta));
        } else if (delta < 0) {
            entity.damage(-delta, DamageKind.STARVE, null, null);
        }
    }

    @Override
    public String toString() {
        return "Bot[" + name + "]";
    }
}
