/*
 * Runs one bot's fighting, tick by tick. Melee swings are gated by a jittered reach check, line of
 * sight and a per-bot random rhythm, then resolved as player-style hits with crits, sweeps,
 * knockback and enchantments. The offhand holds a totem, a shield or nothing, and shield timing
 * decides which hits can be blocked. The crossbow and trident charge over several calls, share one
 * motion tracker for lead aim, then fire and restore the preferred main hand. A jump boost off a
 * nearby bot and a single lava-bucket placement with timed cleanup complete the set. Cooldowns and
 * charge counters only advance when the matching handle or tick method is called each tick.
 */
package dev.ixvador.bot.combat;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.GearScoring;
import dev.ixvador.config.Settings;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.DamageKind;
import dev.ixvador.platform.Effect;
import dev.ixvador.platform.Enchant;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameArrow;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.Items;
import dev.ixvador.platform.Pickup;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.RayHit;
import dev.ixvador.platform.Sounds;
import dev.ixvador.tactics.TacticsManager;
import dev.ixvador.util.Ballistics;
import dev.ixvador.util.Box;
import dev.ixvador.util.MotionTracker;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Combat — the weapon layer: melee attacks, shield blocking, the crossbow / trident / lava-bucket
 * tactics, and the risky hit boost. Reads the body through {@link Bot#entity()}.
 */
public final class Combat {

    /**
     * Owning bot; body, settings, inventory, motor and manager are all reached through it.
     */
    private final Bot bot;

    /**
     * Shield permission flag, forced false when a totem or progression rules the shield out;
     * hasUsableShield also checks the offhand item itself.
     */
    private boolean hasShield;
    /**
     * Mirrors whether this class has raised the shield; startBlock and stopBlock keep it in step
     * with the body's active item.
     */
    private boolean blocking;
    private final ShieldTiming shieldTiming = new ShieldTiming();
    /**
     * Tick of the last swing, including missed swings; attackStrength measures weapon charge from
     * it.
     */
    private long lastAttackTime;
    /**
     * Starts at the construction tick, so code reading it before any hit sees that tick rather
     * than zero.
     */
    private long lastSuccessfulPlayerHitTick;
    /**
     * Earliest tick a new swing may be tried; set after each swing and after each random
     * hesitation.
     */
    private long nextMeleeAttackTick;
    /** Per-bot random source so melee rhythm varies between bots. */
    private final Random meleeRandom;
    /**
     * Fixed per-bot offset of 0 to 3 ticks added to every base melee cooldown.
     */
    private final int meleeRhythmBiasTicks;

    // Crossbow
    private int crossbowCooldown;
    /**
     * Ticks spent charging; the crossbow fires once this reaches 25.
     */
    private int crossbowChargeTicks;
    private boolean chargingCrossbow;

    /**
     * Counted down once per handleRiskyHitBoost call and reset to 50 on every attempt, whatever
     * the outcome.
     */
    private int hitBoostCooldown;
    private dev.ixvador.platform.GameLiving mobAttacker;
    
    // Trident
    private int tridentCooldown;
    /**
     * Ticks spent charging; the trident is thrown once this reaches 20.
     */
    private int tridentChargeTicks;
    private boolean chargingTrident;
    /**
     * The trident currently in flight, watched by tickTridentPickup until it is removed.
     */
    private dev.ixvador.platform.GameEntity thrownTrident;
    /**
     * Ticks since the throw; drives the 20, 90 and 160 tick thresholds in tickTridentPickup.
     */
    private int tridentFlightTicks;
    /** Shared lead-aim state for both ranged weapons. */
    private final MotionTracker aimTracker = new MotionTracker();

    // Lava Bucket
    private boolean hasLavaBucket = true;
    /**
     * Once set, handleLavaBucketCombat refuses for good, since no code here clears it.
     */
    private boolean lavaUsedThisRun;
    /**
     * Cell of the placed lava; non-null blocks a second placement until tickLavaCleanup finishes.
     */
    private Pos placedLavaPos;
    /**
     * World captured at placement, so cleanup still targets the right world if the bot moves to
     * another.
     */
    private dev.ixvador.platform.GameWorld placedLavaWorld;
    private int lavaCleanupTicks;
    /**
     * Set when the target is seen burning or in lava, which shortens the cleanup delay from 60 to
     * 5 ticks.
     */
    private boolean lavaHitPlayer;

    public Combat(Bot bot) {
        this.bot = bot;
        // XOR of both UUID halves, so a given bot id always replays the same melee rhythm
        // sequence.
        long seed = bot.id().getLeastSignificantBits() ^ bot.id().getMostSignificantBits();
        this.meleeRandom = new Random(seed);
        // nextInt(4) yields 0, 1, 2 or 3.
        this.meleeRhythmBiasTicks = meleeRandom.nextInt(4);
        this.lastSuccessfulPlayerHitTick = Platform.server().currentTick();
    }

    /** Last server tick where a bot melee hit damaged a player. */
    public long lastSuccessfulPlayerHitTick() {
        return lastSuccessfulPlayerHitTick;
    }

    /** Tick of this bot's last melee swing. */
    public long lastAttackTime() { return lastAttackTime; }

    /** A mob that recently attacked this bot. */
    public dev.ixvador.platform.GameLiving mobAttacker() { return mobAttacker; }
    public void setMobAttacker(dev.ixvador.platform.GameLiving attacker) { this.mobAttacker = attacker; }


    public boolean isBlocking() { return blocking; }

    public boolean isChargingCrossbow() { return chargingCrossbow; }

    public boolean isChargingTrident() { return chargingTrident; }

    public void setHasShield(boolean value) { this.hasShield = value; }

    /** Sets the offhand: a totem when one must be held, otherwise the shield if allowed. */
    public void setShield(boolean enable) {
        // A required totem wins over the shield: the shield flag drops, any block ends and the
        // totem goes in the offhand.
        if (bot.shouldHoldTotemInOffhand()) {
            this.hasShield = false;
            if (blocking) stopBlock();
            bot.setItem(EquipSlot.OFF_HAND, GameItem.of(Items.TOTEM_OF_UNDYING));
            return;
        }
        // Without shield progression the offhand is emptied even when enable is true.
        if (!bot.progression().canUseShield()) {
            this.hasShield = false;
            if (blocking) stopBlock();
            bot.setItem(EquipSlot.OFF_HAND, GameItem.empty());
            return;
        }
        // Only reached when both checks pass, so the flag follows the caller's request.
        this.hasShield = enable;
        bot.setItem(EquipSlot.OFF_HAND, enable ? GameItem.of(Items.SHIELD) : GameItem.empty());
    }

    /** True when the offhand shield can currently be raised. */
    public boolean hasUsableShield() {
        // All four must hold; the item check catches an offhand that was changed after setShield.
        return hasShield
                && bot.getItem(EquipSlot.OFF_HAND).type() == Items.SHIELD
                && !bot.shouldHoldTotemInOffhand()
                && !isShieldDisabled();
    }

    public void startBlock() {
        // Does nothing when already blocking, so the raise tick recorded by shieldTiming is not
        // refreshed.
        if (!hasUsableShield() || blocking || bot.entity() == null) return;
        blocking = true;
        // The raise tick lets shieldTiming decide later, in canBlockDamage, whether the shield is
        // effective yet.
        shieldTiming.raised(Platform.server().currentTick());
        bot.entity().startUsingItem(EquipSlot.OFF_HAND);
    }

    public boolean isShieldDisabled() {
        return shieldTiming.disabled(Platform.server().currentTick());
    }

    public void disableShield(double seconds) {
        // When shieldTiming reports no change, the shield stays as it is and no sound plays.
        if (!shieldTiming.disable(Platform.server().currentTick(), seconds)) return;
        if (blocking) stopBlock();
        // Pitch is 0.8 plus up to 0.4, so between 0.8 and 1.2.
        playSound(Sounds.ITEM_SHIELD_BREAK, 0.8f, 0.8f + ThreadLocalRandom.current().nextFloat() * 0.4f);
    }

    public void stopBlock() {
        blocking = false;
        if (bot.entity() != null) bot.entity().clearActiveItem();
    }

    public void block(int time, int cooldown) {
        // Checks only the flag; startBlock still checks usability, so a stopBlock can be scheduled
        // without a raise happening.
        if (!hasShield || blocking) return;
        startBlock();
        // Duration is clamped to at least one tick; the scheduled stopBlock lowers whatever raise
        // is current when it runs.
        Platform.server().runLater(this::stopBlock, Math.max(1, time));
    }

    /**
     * True when the raised shield faces the damage source and the damage kind can be blocked.
     */
    public boolean canBlockDamage(dev.ixvador.platform.DamageInfo src) {
        // Shield timing is checked first, so a shield raised too recently or disabled blocks
        // nothing.
        if (!shieldTiming.blocks(Platform.server().currentTick())) return false;
        DamageKind type = src.kind();
        // Bypassing damage and environmental, void, kill, magic, hunger and drowning kinds can
        // never be blocked.
        if (src.bypassesShield() || type == DamageKind.FALL || type == DamageKind.ON_FIRE || type == DamageKind.IN_FIRE
                || type == DamageKind.LAVA || type == DamageKind.OUT_OF_WORLD
                || type == DamageKind.GENERIC_KILL || type == DamageKind.MAGIC
                || type == DamageKind.INDIRECT_MAGIC || type == DamageKind.STARVE
                || type == DamageKind.DROWN) {
            return false;
        }
        Vec3 from = src.sourcePosition();
        // A hit with no source position counts as unblockable.
        if (from == null) return false;
        // Only the horizontal direction counts. Example: facing +z with the source at relative (1,
        // 5, 1) gives about (0.707, 0, 0.707), a dot of 0.707, so it is blocked; a source straight
        // behind gives -1.
        Vec3 toSource = from.subtract(bot.pos()).horizontal().normalize();
        return bot.forwardVector().dot(toSource) > 0.0;
    }

    /** Lowers the shield and releases charged weapons. */
    public void cancelWeaponUseForCapacity() {
        // Cooldowns are left untouched; only the active use and the charge counters are reset.
        if (blocking) stopBlock();
        chargingCrossbow = false;
        crossbowChargeTicks = 0;
        chargingTrident = false;
        tridentChargeTicks = 0;
        // Cleared even when not blocking, which ends a crossbow or trident draw on the body.
        if (bot.entity() != null) bot.entity().clearActiveItem();
    }

    /**
     * Releases ranged charge when the target disappears. Existing crossbow/trident cooldowns
     * are kept.
     */
    public void cancelChargeWithoutTarget() {
        // Nothing to undo when neither weapon is charging, so the main hand is not swapped back
        // needlessly.
        if (!chargingCrossbow && !chargingTrident) return;
        cancelWeaponUseForCapacity();
        clearSwimStateIfDry();
        bot.inventory().restorePreferredMainHand();
    }

    // ── Attack logic ──────────────────────────────────────────────

    public void attack(dev.ixvador.platform.GameEntity target) {
        // Targets that are not living entities are ignored.
        if (target instanceof dev.ixvador.platform.GameLiving living) performMeleeAttack(living);
    }

    private void performMeleeAttack(dev.ixvador.platform.GameLiving target) {
        // Dead, invalid or missing targets and a bot with no body skip the attack entirely.
        if (target == null || target.isDead() || !target.isValid() || bot.entity() == null) return;
        long now = Platform.server().currentTick();
        // Still waiting on the previous swing's cooldown or a hesitation delay.
        if (now < nextMeleeAttackTick) return;

        Settings s = bot.settings();
        double humanize = s.humanize.value();
        // Reach shrinks by a random share of the variance. Example: variance 0.5, humanize 1, draw
        // 0.4 gives a penalty of 0.2; the 2.0 floor keeps reach usable at any setting.
        double rangePenalty = s.meleeReachVariance.value() * humanize * meleeRandom.nextDouble();
        double allowedRange = Math.max(2.0, MeleeReach.PLAYER_REACH - rangePenalty);
        if (!inMeleeReach(target, allowedRange)) return;

        prepareMainHand();

        // Aims at the target's mid-height.
        Vec3 targetPos = target.position().add(0, target.height() / 2.0, 0);
        double aimOffset = s.meleeAimOffset.value();
        if (humanize > 0.0 && aimOffset > 0.0) {
            double v = aimOffset * humanize;
            // Adds a horizontal offset of up to plus or minus v on each of x and z.
            targetPos = targetPos.add((meleeRandom.nextDouble() * 2.0 - 1.0) * v, 0,
                    (meleeRandom.nextDouble() * 2.0 - 1.0) * v);
        }
        // Sight is tested on the jittered point, so a large offset can cancel a swing that would
        // otherwise land.
        if (!bot.canSee(targetPos)) return;

        // Random hesitation: at humanize 1 there is a 30% chance to wait 1 to 4 ticks without
        // swinging; lastAttackTime is left unchanged.
        if (humanize > 0.0 && meleeRandom.nextDouble() < 0.30 * humanize) {
            nextMeleeAttackTick = now + 1 + meleeRandom.nextInt(4);
            return;
        }

        GameItem weapon = bot.getItem(EquipSlot.HAND);
        // Ticks for a full charge. Example: attack speed 1.6 gives 20 / 1.6 = 12.5, rounded up to
        // 13.
        int weaponCooldown = (int) Math.ceil(20.0 / GearScoring.attackSpeed(weapon));
        // Strength is read before lastAttackTime moves to now, so it reflects time since the
        // previous swing.
        float strength = attackStrength(now, weaponCooldown);
        // The next swing waits for the later of the humanized cooldown and the weapon's full
        // charge.
        nextMeleeAttackTick = now + Math.max(
                computeDynamicCooldown(humanize, s.meleeDelayJitter.value(), s.meleeSpamVariance.value()),
                weaponCooldown);
        lastAttackTime = now;
        // The swing happens before the miss and PvP checks, so misses still animate and reset
        // weapon charge.
        bot.swing();

        // Miss chance is capped at 90% whatever the settings.
        double missChance = Math.min(0.90, s.meleeMissChance.value() * humanize);
        if (missChance > 0.0 && meleeRandom.nextDouble() < missChance) {
            playSound(Sounds.ENTITY_PLAYER_ATTACK_NODAMAGE);
            return;
        }

        // Only an explicit false PvP rule stops the hit on a player; a null rule value lets it
        // through.
        if (s.respectPvp.on() && target instanceof dev.ixvador.platform.GamePlayer
                && Boolean.FALSE.equals(target.world().gameRule(dev.ixvador.platform.GameRule.PVP))) return;

        dealPlayerLikeHit(target, weapon, strength);
    }

    /** Unjittered reach check at the full 3-block range. */
    public boolean reachesFromHere(dev.ixvador.platform.GameLiving target) {
        return MeleeReach.reaches(bot.eyePos(), target.boundingBox(), MeleeReach.PLAYER_REACH);
    }

    /** Reach check before a swing. Players are also checked against a recent trail position. */
    private boolean inMeleeReach(dev.ixvador.platform.GameLiving target, double range) {
        Vec3 eyes = bot.eyePos();
        Box hitbox = target.boundingBox();
        if (target instanceof dev.ixvador.platform.GamePlayer player) {
            // A player is also checked against where the trail says they stood VIEW_DELAY_TICKS
            // ago.
            Vec3 seenAt = bot.manager().playerTrail().at(player.uuid(), MeleeReach.VIEW_DELAY_TICKS, Platform.server().currentTick());
            return MeleeReach.reachesPlayer(eyes, hitbox, player.position(), seenAt, range);
        }
        return MeleeReach.reaches(eyes, hitbox, range);
    }

    private float attackStrength(long now, int cooldownTicks) {
        double since = now - lastAttackTime;
        // Example: cooldown 13 and 6 ticks since the last swing give 6.5 / 13 = 0.5; the result is
        // clamped to 0 to 1, and max(1, ...) avoids dividing by zero.
        return (float) Math.max(0.0, Math.min(1.0, (since + 0.5) / Math.max(1, cooldownTicks)));
    }

    /** Applies a player-like melee hit: damage, crits, knockback, fire, sweep and effects. */
    private void dealPlayerLikeHit(dev.ixvador.platform.GameLiving target, GameItem weapon, float strength) {
        BotBody me = bot.entity();
        // Base is 1 plus the weapon's damage; strength adds 3 per level and weakness removes 4 per
        // level, with a negative amplifier meaning the effect is absent.
        double base = 1.0 + GearScoring.weaponDamage(weapon);
        int str = me.effectAmplifier(Effect.STRENGTH);
        if (str >= 0) base += 3.0 * (str + 1);
        int weak = me.effectAmplifier(Effect.WEAKNESS);
        if (weak >= 0) base -= 4.0 * (weak + 1);
        double enchant = enchantmentBonus(weapon, target);
        // Damage scales by 0.2 + 0.8 × strength², while the enchant bonus scales linearly.
        // Example: base 7 at strength 0.5 gives 7 × 0.4 = 2.8.
        double damage = Math.max(0.0, base) * (0.2 + strength * strength * 0.8);
        enchant *= strength;

        boolean strong = strength > 0.9f;
        boolean sprintHit = strong && bot.motor().sprinting();
        // A crit needs a near-full charge, falling while airborne, no water, riding, climbing or
        // blindness, and no sprint hit.
        boolean crit = strong && !bot.onGround() && bot.velocity().y() < 0.0 && !bot.isInWater()
                && !bot.isRiding() && !bot.motor().isOnClimbable() && !me.hasEffect(Effect.BLINDNESS)
                && !sprintHit;
        // The crit ×1.5 comes before the enchant bonus is added, so enchant damage is not
        // multiplied; the difficulty multiplier then scales the total.
        if (crit) damage *= 1.5;
        damage += enchant;
        damage *= bot.difficulty().attackMultiplier();

        // A sweep needs a full-strength, grounded, non-crit, non-sprint sword hit with horizontal
        // speed under 0.35.
        boolean sweep = strong && !crit && !sprintHit && bot.onGround() && GearScoring.isSword(weapon)
                && bot.velocity().horizontalLength() < 0.35;
        double before = target.health();
        target.damage(damage, DamageKind.PLAYER_ATTACK, me, me);
        // A tiny tolerance ignores rounding, and a dead target counts as hurt even if its health
        // reads the same.
        boolean hurt = target.health() < before - 0.0001 || target.isDead();
        if (target instanceof dev.ixvador.platform.GamePlayer && hurt) {
            lastSuccessfulPlayerHitTick = Platform.server().currentTick();
        }
        // A hit that dealt no damage gets no knockback, fire, sweep or kill credit.
        if (!hurt) {
            playSound(Sounds.ENTITY_PLAYER_ATTACK_NODAMAGE);
            return;
        }

        // Knockback is the enchant level plus 1 for a sprint hit, applied at 0.5 per point along
        // the bot's yaw.
        double kb = weapon.enchantLevel(Enchant.KNOCKBACK) + (sprintHit ? 1.0 : 0.0);
        if (kb > 0) {
            double yawRad = Math.toRadians(bot.yaw());
            target.knockback(kb * 0.5, Math.sin(yawRad), -Math.cos(yawRad));
            // After knocking back, the attacker slows and stops sprinting.
            bot.motor().addFriction(0.6);
            bot.motor().setSprinting(false);
        }
        int fire = weapon.enchantLevel(Enchant.FIRE_ASPECT);
        // Fire Aspect gives 80 ticks per level and never shortens fire that is already burning.
        if (fire > 0) target.setFireTicks(Math.max(target.fireTicks(), fire * 80));

        dev.ixvador.platform.GameWorld w = target.world();
        Vec3 tl = target.position();
        // doSweep plays its own sound, which is why the plain hit sound below is skipped for
        // sweeps.
        if (sweep) doSweep(target, damage);
        if (crit) {
            playSound(Sounds.ENTITY_PLAYER_ATTACK_CRIT);
            w.spawnParticle(dev.ixvador.platform.Particle.CRIT,
                    new Vec3(tl.x(), tl.y() + target.height() * 0.5, tl.z()), 12, 0.3, 0.4, 0.3, 0.2);
        } else if (sprintHit) {
            playSound(Sounds.ENTITY_PLAYER_ATTACK_KNOCKBACK);
        } else if (!sweep) {
            playSound(strong ? Sounds.ENTITY_PLAYER_ATTACK_STRONG : Sounds.ENTITY_PLAYER_ATTACK_WEAK);
        }
        // The bonus is already scaled by strength, so a zero-charge hit shows no enchant
        // particles.
        if (enchant > 0) {
            w.spawnParticle(dev.ixvador.platform.Particle.ENCHANTED_HIT,
                    new Vec3(tl.x(), tl.y() + target.height() * 0.5, tl.z()), 8, 0.3, 0.4, 0.3, 0.2);
        }
        // Kills count only for non-player targets that are not bot entities.
        if (!(target instanceof dev.ixvador.platform.GamePlayer) && target.isDead()
                && !bot.manager().isBotEntity(target)) {
            bot.incrementKills();
        }
    }

    private static double enchantmentBonus(GameItem weapon, dev.ixvador.platform.GameLiving target) {
        double bonus = 0.0;
        int sharp = weapon.enchantLevel(Enchant.SHARPNESS);
        // Sharpness gives 0.5 per level plus 0.5; level 5 gives 3.
        if (sharp > 0) bonus += 0.5 * sharp + 0.5;
        int smite = weapon.enchantLevel(Enchant.SMITE);
        // Smite and Bane give 2.5 per level, and only against targets carrying the matching trait.
        if (smite > 0 && target.is(dev.ixvador.platform.EntityTrait.SENSITIVE_TO_SMITE)) bonus += 2.5 * smite;
        int bane = weapon.enchantLevel(Enchant.BANE_OF_ARTHROPODS);
        if (bane > 0 && target.is(dev.ixvador.platform.EntityTrait.SENSITIVE_TO_BANE)) bonus += 2.5 * bane;
        return bonus;
    }

    private void doSweep(dev.ixvador.platform.GameLiving mainTarget, double damage) {
        BotBody me = bot.entity();
        GameItem weapon = bot.getItem(EquipSlot.HAND);
        int sweeping = weapon.enchantLevel(Enchant.SWEEPING_EDGE);
        // Share of the main damage passed on: level 0 gives 0, level 1 gives 0.5, level 3 gives
        // 0.75. Example: damage 8 at level 3 makes each sweep hit 1 + 6 = 7.
        double ratio = sweeping > 0 ? 1.0 - 1.0 / (sweeping + 1.0) : 0.0;
        double sweepDamage = 1.0 + ratio * damage;
        // Candidates come from the target's box widened by 1 horizontally and 0.25 vertically.
        Box box = mainTarget.boundingBox().expand(1.0, 0.25, 1.0);
        for (dev.ixvador.platform.GameEntity e : mainTarget.world().nearbyEntities(box)) {
            // Skips self, the main target, non-living or dead entities, armor stands, allies and
            // anything over 3 blocks from the bot.
            if (e == me || e == mainTarget || !(e instanceof dev.ixvador.platform.GameLiving le)
                    || le.isDead() || e.is(dev.ixvador.platform.EntityTrait.ARMOR_STAND)
                    || bot.manager().isAlly(bot, e) || bot.distanceTo(e) > 3.0) continue;
            double yawRad = Math.toRadians(bot.yaw());
            le.knockback(0.4, Math.sin(yawRad), -Math.cos(yawRad));
            le.damage(sweepDamage, DamageKind.PLAYER_ATTACK, me, me);
        }
        // The sound and particle play even when no secondary entity was hit.
        playSound(Sounds.ENTITY_PLAYER_ATTACK_SWEEP);
        double yawRad = Math.toRadians(bot.yaw());
        Vec3 p = bot.pos();
        // The particle sits one block ahead along the bot's facing, at half its height.
        me.world().spawnParticle(dev.ixvador.platform.Particle.SWEEP_ATTACK,
                new Vec3(p.x() - Math.sin(yawRad), p.y() + bot.height() * 0.5, p.z() + Math.cos(yawRad)),
                1, 0, 0, 0, 0);
    }

    private void prepareMainHand() {
        GameItem preferred = bot.inventory().preferredMainHand();
        GameItem current = bot.getItem(EquipSlot.HAND);
        // A preferred weapon replaces the hand unless an equal item is already held.
        if (!preferred.isEmpty()) {
            if (!preferred.isSimilar(current)) bot.setItem(EquipSlot.HAND, preferred);
        } else if (GearScoring.isTool(current)) {
            // With no preference, a held tool is removed so the bot punches bare-handed.
            bot.setItem(EquipSlot.HAND, GameItem.empty());
        }
    }

    private int computeDynamicCooldown(double humanize, double delayJitterBase, double spamVarianceBase) {
        // Base rhythm is 10 ticks plus the per-bot bias of 0 to 3.
        int cooldown = 10 + meleeRhythmBiasTicks;
        cooldown += (int) Math.round(delayJitterBase * humanize * meleeRandom.nextDouble());
        // At humanize 1, half of the swings add an extra random delay of up to the spam variance.
        if (humanize > 0.0 && spamVarianceBase > 0.0 && meleeRandom.nextDouble() < 0.50 * humanize) {
            cooldown += (int) Math.round(spamVarianceBase * humanize * meleeRandom.nextDouble());
        }
        // Floor of 6. Example: bias 2, jitter 4, humanize 1, draw 0.5 gives 10 + 2 + 2 = 14 before
        // the weapon cooldown is compared.
        return Math.max(6, cooldown);
    }

    private void playSound(dev.ixvador.platform.GameSound sound) {
        playSound(sound, 1.0f, 1.0f);
    }

    private void playSound(dev.ixvador.platform.GameSound sound, float volume, float pitch) {
        dev.ixvador.platform.GameWorld w = bot.world();
        // With no world, no sound plays.
        if (w != null)
            w.playSound(bot.pos(), sound, dev.ixvador.platform.SoundCategory.PLAYERS, volume, pitch);
    }

    // ── Crossbow combat ───────────────────────────────────────────

    public boolean handleCrossbowCombat(dev.ixvador.platform.GameLiving target, double dist) {
        if (!bot.progression().canUseCrossbow()) return false;
        // The cooldown only falls on calls to this method; returning false leaves the tick to
        // other weapons.
        if (crossbowCooldown > 0) {
            crossbowCooldown--;
            return false;
        }
        if (!chargingCrossbow) {
            // Charging starts only at 12 to 20 blocks with sight, on a per-call chance from the
            // aim service.
            if (dist >= 12 && dist <= 20 && bot.canSee(target.position())) {
                if (ThreadLocalRandom.current().nextDouble() < bot.manager().plugin().aim().shotChance(0.01)) {
                    startCrossbowCharge();
                    return true;
                }
            }
            return false;
        }
        // While charging the bot stands still, aims slightly below the target's eyes and feeds the
        // motion tracker for lead.
        bot.motor().stopWalk();
        bot.lookAt(target.position().add(0, target.eyeHeight() * 0.8, 0));
        aimTracker.observe(target);
        swimWhileCharging(target);
        crossbowChargeTicks++;
        // Loading sounds play at ticks 1, 10 and 20 of the draw.
        if (crossbowChargeTicks == 1 || crossbowChargeTicks == 10 || crossbowChargeTicks == 20)
            bot.world().playSound(bot.pos(), Sounds.ITEM_CROSSBOW_LOADING_MIDDLE,
                    dev.ixvador.platform.SoundCategory.PLAYERS, 1.0f, 1.0f);
        // Fires on tick 25; resetCrossbow then sets a 100-tick cooldown.
        if (crossbowChargeTicks >= 25) {
            performCrossbowShot(target);
            resetCrossbow();
        }
        return true;
    }

    private void swimWhileCharging(dev.ixvador.platform.GameLiving target) {
        // Only in water: the bot takes the swim pose and moves horizontally toward the target
        // while charging.
        if (!bot.isInWater()) return;
        bot.setSneaking(false);
        bot.setSwimmingPose(true);
        bot.motor().setShouldBeSwimming(true);
        Vec3 p = bot.pos();
        bot.motor().walk(new Vec3(target.position().x() - p.x(), 0, target.position().z() - p.z()).normalize());
    }

    private void startCrossbowCharge() {
        chargingCrossbow = true;
        crossbowChargeTicks = 0;
        // Resets the tracker so lead only uses motion seen during this draw.
        aimTracker.reset();
        bot.setItem(EquipSlot.HAND, GameItem.of(Items.CROSSBOW));
        bot.entity().startUsingItem(EquipSlot.HAND);
        bot.world().playSound(bot.pos(), Sounds.ITEM_CROSSBOW_LOADING_START,
                dev.ixvador.platform.SoundCategory.PLAYERS, 1.0f, 1.0f);
    }

    /** Shared projectile origin, lead solve, skill scatter, and shoot vector. */
    private Vec3 aimProjectile(dev.ixvador.platform.GameLiving target, double speed,
                               double scatterPerBlock) {
        BotBody me = bot.entity();
        // The shot starts at the body's x and z, 0.1 below eye height.
        Vec3 from = new Vec3(me.position().x(), me.eyePosition().y() - 0.1, me.position().z());
        Vec3 point = new Vec3(
                target.position().x(), target.position().y() + target.height() * 0.5, target.position().z());
        double horiz = point.horizontalDistance(from);
        double inaccuracy = bot.settings().projInaccuracy.value();
        // Scatter grows with horizontal distance. Example: crossbow at 20 blocks gives (0.05 +
        // 0.3) × inaccuracy, so each axis moves by up to half of that.
        double scatter = (0.05 + horiz * scatterPerBlock) * inaccuracy;
        ThreadLocalRandom r = ThreadLocalRandom.current();
        point = point.add((r.nextDouble() - 0.5) * scatter,
                (r.nextDouble() - 0.5) * scatter,
                (r.nextDouble() - 0.5) * scatter);
        // Solves lead using the tracker velocity gathered during the charge.
        Vec3 v = Ballistics.aimArrow(from, point, aimTracker.velocity(), speed);
        return TacticsManager.shootVector(v, (float) speed, (float) inaccuracy);
    }

    private void performCrossbowShot(dev.ixvador.platform.GameLiving target) {
        BotBody me = bot.entity();
        me.clearActiveItem();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        Vec3 dir = aimProjectile(target, 1.6, 0.015);
        // The launched entity is cast to GameArrow so shooter and pickup can be set.
        GameArrow arrow = (GameArrow) me.launchProjectile(dev.ixvador.platform.ProjectileKind.ARROW, dir);
        bot.manager().plugin().aim().track(arrow, bot.name(), target);
        arrow.setShooter(me);
        arrow.setPickup(Pickup.ALLOWED);
        me.world().playSound(me.position(), Sounds.ITEM_CROSSBOW_SHOOT,
                dev.ixvador.platform.SoundCategory.PLAYERS, 1.0f, 1.0f / (r.nextFloat() * 0.4f + 0.8f));
        bot.swing();
    }

    private void resetCrossbow() {
        chargingCrossbow = false;
        crossbowChargeTicks = 0;
        // 100-tick cooldown, counted down by later handleCrossbowCombat calls.
        crossbowCooldown = 100;
        if (bot.entity() != null) bot.entity().clearActiveItem();
        clearSwimStateIfDry();
        bot.inventory().restorePreferredMainHand();
    }

    // ── Risky hit boost ──────────────────────────────────────────

    public void handleRiskyHitBoost(dev.ixvador.platform.GamePlayer player) {
        // From zero, the first call tries, the next 50 only count down, and the 52nd call tries
        // again.
        if (hitBoostCooldown > 0) {
            hitBoostCooldown--;
            return;
        }
        hitBoostCooldown = 50;
        // Even on an attempt, only 15% of draws go on.
        if (ThreadLocalRandom.current().nextFloat() > 0.15f) return;

        double d = bot.distanceTo(player);
        // Needs the player 4 to 12 blocks away and the bot on the ground.
        if (d > 12 || d < 4 || !bot.onGround()) return;

        Vec3 me = bot.pos();
        for (Bot booster : bot.manager().aliveBots()) {
            if (booster == bot) continue;
            double db = me.distanceTo(booster.pos());
            // A booster must stand 1.2 to 3 blocks away.
            if (db > 1.2 && db < 3.0) {
                Vec3 toPlayer = player.position().subtract(me).normalize();
                Vec3 fromBooster = me.subtract(booster.pos()).normalize();
                // The booster must be behind the bot relative to the player: a dot above 0.8 means
                // within about 37 degrees.
                if (toPlayer.dot(fromBooster) > 0.8) {
                    bot.motor().jump();
                    booster.swing();
                    booster.lookAt(me);
                    Vec3 boost = toPlayer.scale(0.8);
                    // Horizontal push is 0.8 of the direction to the player; since that direction
                    // includes height, a height difference shrinks the push. Vertical speed is
                    // fixed at 0.35.
                    bot.motor().setVelocity(new Vec3(boost.x(), 0.35, boost.z()));
                    bot.world().playSound(bot.pos(), Sounds.ENTITY_PLAYER_HURT,
                            dev.ixvador.platform.SoundCategory.PLAYERS, 0.5f, 1.5f);
                    return;
                }
            }
        }
    }

    // ── Trident combat ────────────────────────────────────────────

    public boolean handleTridentCombat(dev.ixvador.platform.GameLiving target, double dist) {
        if (!bot.progression().canUseTrident()) return false;
        if (tridentCooldown > 0) {
            tridentCooldown--;
            return false;
        }
        if (!chargingTrident) {
            // Charging starts only at 15 to 25 blocks with sight, on a per-call chance from the
            // aim service.
            if (dist >= 15 && dist <= 25 && bot.canSee(target.position())) {
                if (ThreadLocalRandom.current().nextDouble() < bot.manager().plugin().aim().shotChance(0.01)) {
                    startTridentCharge();
                    return true;
                }
            }
            return false;
        }
        bot.motor().stopWalk();
        bot.lookAt(target.position().add(0, target.eyeHeight() * 0.8, 0));
        aimTracker.observe(target);
        swimWhileCharging(target);
        tridentChargeTicks++;
        // Throw sounds play quietly at ticks 1 and 10 of the charge.
        if (tridentChargeTicks == 1 || tridentChargeTicks == 10)
            bot.world().playSound(bot.pos(), Sounds.ITEM_TRIDENT_THROW,
                    dev.ixvador.platform.SoundCategory.PLAYERS, 0.5f, 0.8f);
        // Throws on tick 20; resetTrident then sets a 120-tick cooldown.
        if (tridentChargeTicks >= 20) {
            performTridentThrow(target);
            resetTrident();
        }
        return true;
    }

    /**
     * Builds a fresh Loyalty III trident item on each call.
     */
    private static GameItem loyaltyTrident() {
        GameItem trident = GameItem.of(Items.TRIDENT);
        trident.addEnchant(Enchant.LOYALTY, 3);
        return trident;
    }

    private void startTridentCharge() {
        chargingTrident = true;
        tridentChargeTicks = 0;
        aimTracker.reset();
        bot.setItem(EquipSlot.HAND, loyaltyTrident());
        bot.entity().startUsingItem(EquipSlot.HAND);
    }

    private void performTridentThrow(dev.ixvador.platform.GameLiving target) {
        BotBody me = bot.entity();
        me.clearActiveItem();
        // Faster than the crossbow shot, with slightly more scatter per block (0.020).
        Vec3 dir = aimProjectile(target, 2.5, 0.020);
        GameArrow t = (GameArrow) me.launchProjectile(dev.ixvador.platform.ProjectileKind.TRIDENT, dir);
        bot.manager().plugin().aim().track(t, bot.name(), target);
        t.setShooter(me);
        // Pickup is disallowed, so the entity is removed only by tickTridentPickup or when it
        // turns invalid.
        t.setItem(loyaltyTrident());
        t.setPickup(Pickup.DISALLOWED);
        me.world().playSound(me.position(), Sounds.ITEM_TRIDENT_THROW,
                dev.ixvador.platform.SoundCategory.PLAYERS, 1.0f, 1.0f);
        // Starts pickup tracking; the flight counter restarts from zero.
        thrownTrident = t;
        tridentFlightTicks = 0;
        bot.swing();
    }

    private void resetTrident() {
        chargingTrident = false;
        tridentChargeTicks = 0;
        tridentCooldown = 120;
        if (bot.entity() != null) bot.entity().clearActiveItem();
        clearSwimStateIfDry();
        bot.inventory().restorePreferredMainHand();
    }

    /** Minimum alignment between the trident's velocity and the direction to the bot to count as returning. */
    private static final double TRIDENT_INTERCEPT_DOT = 0.35;

    /**
     * Collects the thrown trident. A stopped trident is picked up within three blocks; a returning
     * trident is picked up when its box meets the bot's, or late in flight within three blocks.
     */
    public void tickTridentPickup() {
        // The counter advances before the validity check, once per call.
        if (thrownTrident == null) return;
        tridentFlightTicks++;
        // A vanished trident is dropped silently, with no pickup sound.
        if (!thrownTrident.isValid()) { thrownTrident = null; return; }

        // After 160 ticks the trident is removed wherever it is.
        if (tridentFlightTicks > 160) { clearTrident(true); return; }
        // The first 20 ticks are ignored so a trident just leaving the bot is not collected at
        // once.
        if (tridentFlightTicks < 20) return;

        Vec3 toBot = bot.pos().subtract(thrownTrident.position());
        Vec3 vel = thrownTrident.velocity();
        double speed = vel.length();
        // On the ground or slower than 0.1 counts as stopped.
        boolean stopped = thrownTrident.isOnGround() || speed < 0.1;
        // The length guards avoid normalizing zero vectors; returning means moving toward the bot.
        boolean returning = toBot.lengthSqr() > 1.0e-6 && speed > 1.0e-6
                && vel.normalize().dot(toBot.normalize()) > TRIDENT_INTERCEPT_DOT;
        // Expanded boxes give a returning trident a generous catch zone around the bot.
        if (returning && thrownTrident.boundingBox().expand(0.35)
                .overlaps(bot.boundingBox().expand(0.9))) {
            clearTrident(true);
            return;
        }

        // Reads as stopped, or returning with at least 90 ticks of flight, since && binds tighter
        // than ||.
        if (stopped || returning && tridentFlightTicks >= 90) {
            double range = 3.0;
            if (toBot.length() <= range) {
                clearTrident(true);
                return;
            }
        }
    }

    private void clearTrident(boolean sound) {
        // Safe to call with nothing in flight.
        if (thrownTrident == null) return;
        if (sound && bot.world() != null) {
            bot.world().playSound(bot.pos(), Sounds.ENTITY_ITEM_PICKUP,
                    dev.ixvador.platform.SoundCategory.PLAYERS, 0.5f, 1.0f);
        }
        // Removes the entity only; nothing is added to the inventory.
        thrownTrident.remove();
        thrownTrident = null;
        tridentFlightTicks = 0;
    }

    /** Clears the swim state when the bot is out of water and lava. */
    private void clearSwimStateIfDry() {
        // In water or lava, or without a body, the swim state is left alone.
        if (bot.isInWater() || bot.isInLava() || bot.entity() == null) return;
        bot.motor().setShouldBeSwimming(false);
        bot.setSwimmingPose(false);
        bot.motor().setSprinting(false);
        bot.setSneaking(false);
        var velocity = bot.motor().velocity();
        // While airborne, leftover upward speed from swimming is zeroed so the bot does not keep
        // rising.
        if (!bot.onGround() && velocity.y() > 0.0) {
            bot.motor().setVelocity(velocity.withY(0.0));
        }
    }

    // ── Lava bucket combat ────────────────────────────────────────

    public boolean handleLavaBucketCombat(dev.ixvador.platform.GameLiving target, double dist) {
        if (!bot.progression().canUseLavaBucket()) return false;
        // One placement at a time, and never again after a bucket is lost or a use is spent.
        if (!hasLavaBucket || lavaUsedThisRun || placedLavaPos != null) return false;
        // Needs 3 to 6 blocks, sight and a 0.5% chance per call.
        if (dist >= 3 && dist <= 6 && bot.canSee(target.position())) {
            if (ThreadLocalRandom.current().nextDouble() < 0.005) {
                return attemptLavaPlace(target);
            }
        }
        return false;
    }

    private boolean attemptLavaPlace(dev.ixvador.platform.GameLiving target) {
        dev.ixvador.platform.GameWorld w = bot.world();
        Vec3 eye = bot.eyePos();
        // The ray runs from the eyes toward the target's feet position, up to 4 blocks.
        Vec3 dir = target.position().subtract(eye).normalize();
        RayHit hit = WorldUtil.rayBlocks(w, eye, eye.add(dir.scale(4)), true);
        if (hit != null && hit.face() != null) {
            // Lava goes into the cell next to the face that was hit.
            dev.ixvador.platform.GameBlock placeAt = w.block(hit.block()).relative(hit.face());
            Pos p = placeAt.pos();
            if (placeAt.isReplaceable()) {
                bot.setItem(EquipSlot.HAND, GameItem.of(Items.LAVA_BUCKET));
                placeAt.setType(Blocks.LAVA);
                bot.swing();
                w.playSound(Vec3.of(p), Sounds.ITEM_BUCKET_EMPTY_LAVA,
                        dev.ixvador.platform.SoundCategory.PLAYERS, 1.0f, 1.0f);
                placedLavaPos = p;
                placedLavaWorld = w;
                lavaCleanupTicks = 0;
                lavaHitPlayer = false;
                hasLavaBucket = false;
                // The lava is registered as a temporary block and the path service is told the
                // cell changed.
                bot.manager().temporaryBlocks().add(w, p, Blocks.LAVA, 100);
                bot.manager().plugin().pathService().invalidate(w, p);
                bot.inventory().restorePreferredMainHand();
                return true;
            }
        }
        return false;
    }

    public void tickLavaCleanup() {
        if (placedLavaPos == null) return;
        lavaCleanupTicks++;
        dev.ixvador.platform.GamePlayer target = bot.target();
        // Fire from any cause also sets the flag, not just this lava.
        if (!lavaHitPlayer && target != null && (target.isInLava() || target.fireTicks() > 0))
            lavaHitPlayer = true;
        // Lava is removed 5 ticks after the target is seen burning, otherwise after 60 ticks.
        int cleanupTime = lavaHitPlayer ? 5 : 60;
        if (lavaCleanupTicks >= cleanupTime) {
            dev.ixvador.platform.GameWorld w = placedLavaWorld;
            boolean sameWorld = w.equals(bot.world());
            Vec3 c = Vec3.center(placedLavaPos);
            // The bucket can be refilled only within 5 blocks, in view and in the same world.
            boolean canReach = sameWorld && bot.distanceTo(c) <= 5.0 && bot.canSee(c);
            dev.ixvador.platform.GameBlock b = w.block(placedLavaPos);
            // Removes the block only if it is still lava and the bot is in the placement world.
            if (sameWorld && b.type() == Blocks.LAVA) {
                bot.manager().temporaryBlocks().remove(w, placedLavaPos);
                b.setType(Blocks.AIR);
                w.playSound(Vec3.of(placedLavaPos), Sounds.ITEM_BUCKET_FILL_LAVA,
                        dev.ixvador.platform.SoundCategory.PLAYERS, 1.0f, 1.0f);
                bot.manager().plugin().pathService().invalidate(w, placedLavaPos);
                // An unreachable pickup still clears the lava but spends the one use for good.
                if (canReach) hasLavaBucket = true;
                else lavaUsedThisRun = true;
            } else {
                // Lava already gone or a changed world also spends the use.
                lavaUsedThisRun = true;
            }
            // Clearing the position lets handleLavaBucketCombat place again when the bucket was
            // recovered.
            placedLavaPos = null;
            lavaCleanupTicks = 0;
            lavaHitPlayer = false;
        }
    }

}
