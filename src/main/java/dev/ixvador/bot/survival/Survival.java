/*
 * Runs the bot's survival needs once per game tick, in a fixed priority. Handling fire comes
 * first, then finishing a meal in progress, then a golden apple in combat, then ordinary food when
 * hunger is low. Eating spreads across startEating, tickEating and applyFood through the saved
 * food, the saved main-hand item and a countdown, and the previous hand item is restored at the
 * end. Escaping fire sprints away from the fire source for a few ticks and then places water at
 * the bot's feet. tickFireEscapeWaterRecovery picks that water back up with a bucket a set number
 * of ticks later.
 */
package dev.ixvador.bot.survival;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.perception.Knowledge;
import dev.ixvador.config.Settings;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.Dimension;
import dev.ixvador.platform.Effect;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.ItemType;
import dev.ixvador.platform.Items;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Survival: auto-eat, auto-golden-apple, emergency water/fire escape.
 */
public final class Survival {

    // Players eat in ~1.6 seconds; match it.
    private static final int EAT_TICKS = 32;
    /**
     * Ticks before another golden apple is allowed. applyFood sets it, and tick lowers it by one
     * each tick.
     */
    private static final int GAPPLE_COOLDOWN = 240;
    private static final int FIRE_ESCAPE_MOVE_TICKS = 8;
    /**
     * Ticks after placing the escape water before it is scooped back up.
     */
    private static final int FIRE_WATER_PICKUP_TICKS = 12;

    private final Bot bot;
    /**
     * Counts down from EAT_TICKS while a meal is in progress. Any value above zero means the bot
     * is eating.
     */
    private int eatingTicks;
    private int gappleCooldown;
    private boolean eatingGoldenApple;
    private GameItem currentFood = GameItem.empty();
    private GameItem savedMainHand = GameItem.empty();
    private boolean fireEscapeActive;
    private int fireEscapeTicks;
    private Vec3 fireEscapeSource;
    private Pos fireEscapeWaterPos;
    private GameWorld fireEscapeWaterWorld;
    private int fireEscapeWaterCleanupTicks;

    public Survival(Bot bot) { this.bot = bot; }

    public boolean isEating() { return eatingTicks > 0; }
    public boolean isBusy() { return eatingTicks > 0 || fireEscapeActive; }

    public void tick() {
        if (!bot.isAlive() || bot.capacityLocked()) return;
        tickExhaustion();
        if (gappleCooldown > 0) gappleCooldown--;
        // This runs before any early return, so placed water is still picked up while the bot is
        // eating or escaping fire again.
        tickFireEscapeWaterRecovery();

        Settings s = bot.settings();
        if (shouldHandleFireEscape(s)) {
            tickFireEscape();
            return;
        }
        // When fire handling does not apply, the escape state is cleared. The next time the bot
        // catches fire, it picks a new source and gets a full set of move ticks.
        resetFireEscape();
        if (isEating()) {
            tickEating();
            return;
        }

        // Golden apple: only when we need to and can afford it.
        if (s.autoGapple.on() && shouldUseGoldenApple()) {
            startEating(GameItem.of(Items.GOLDEN_APPLE), true);
            return;
        }

        // Ordinary food is used only at a food level of 16 or lower, and only when no golden apple
        // was started on this tick.
        if (s.autoEat.on() && bot.hunger().foodLevel() <= 16) {
            GameItem food = selectPhaseFood(bot.progression().phase());
            if (!food.isEmpty()) startEating(food, false);
        }
    }

    private void tickExhaustion() {
        float exhaustion = 0;
        if (bot.motor().sprinting()) exhaustion += 0.02f;
        if (bot.velocity().horizontalLengthSqr() > 0.0025) exhaustion += 0.01f;
        if (!bot.onGround()) exhaustion += 0.002f;
        if (bot.combat().isChargingCrossbow() || bot.combat().isChargingTrident()) exhaustion += 0.003f;
        if (exhaustion > 0) bot.hunger().addExhaustion(exhaustion);
    }

    // ## Golden apple
    private boolean shouldUseGoldenApple() {
        // A golden apple needs phase 5 or higher, no active cooldown, health of 14 or lower, and
        // combat, meaning a known target within 16 blocks or a mob attacker within 12.
        if (gappleCooldown > 0 || bot.progression().phase() < 5) return false;
        if (bot.health() > 14.0f || !isInCombat()) return false;
        return true;
    }

    private boolean isInCombat() {
        GamePlayer t = bot.target();
        if (t != null && !t.isDead() && t.world().equals(bot.world())) {
            Knowledge k = bot.perception().about(t);
            if (k.knowsPosition() && bot.distanceTo(k.pos()) < 16.0) return true;
        }
        // Fighting a mob also counts as combat.
        GameLiving mob = bot.combat().mobAttacker();
        return mob != null && !mob.isDead()
                && mob.world().equals(bot.world())
                && bot.distanceTo(mob) < 12.0;
    }

    // ## Food selection
    private static GameItem selectPhaseFood(int phase) {
        var r = ThreadLocalRandom.current();
        // Food depends on the phase. Phase 3 or lower gives carrot or potato at even odds. Phases
        // 4 and 5 give beef, carrot or potato, one third each. Phase 6 and up gives beef 3 times
        // in 4 and carrot otherwise.
        if (phase <= 3) return GameItem.of(r.nextBoolean() ? Items.CARROT : Items.POTATO);
        if (phase <= 5) {
            int roll = r.nextInt(3);
            return GameItem.of(roll == 0 ? Items.COOKED_BEEF : roll == 1 ? Items.CARROT : Items.POTATO);
        }
        return GameItem.of(r.nextInt(4) < 3 ? Items.COOKED_BEEF : Items.CARROT);
    }

    private boolean shouldHandleFireEscape(Settings s) {
        if (!s.fireWaterEscape.on() || bot.progression().phase() < 3) return false;
        // Escaping does not apply when the bot is not burning, when it is in the Nether, or when
        // it is already in lava or water.
        if (!bot.isOnFire() || bot.world().dimension() == Dimension.NETHER
                || bot.isInLava() || bot.isInWater()) return false;
        BotBody e = bot.entity();
        if (e != null && e.hasEffect(Effect.FIRE_RESISTANCE)) return false;
        return true;
    }

    private void tickFireEscape() {
        fireEscapeActive = true;
        if (bot.combat().isBlocking()) bot.combat().stopBlock();
        if (fireEscapeSource == null) {
            fireEscapeSource = bot.lastFireSourcePos();
            // With no recorded fire source, a point one forward vector behind the bot is used, so
            // the bot flees forward.
            if (fireEscapeSource == null) fireEscapeSource = bot.pos().subtract(bot.forwardVector());
        }

        if (fireEscapeTicks < FIRE_ESCAPE_MOVE_TICKS) {
            Vec3 away = bot.pos().subtract(fireEscapeSource).horizontal();
            // If the bot stands exactly on the source, the offset is zero and cannot be
            // normalized, so the bot falls back to fleeing along +x.
            if (away.lengthSqr() < 1.0e-4) away = new Vec3(1, 0, 0);
            away = away.normalize().scale(0.45);
            bot.lookAt(bot.eyePos().add(away));
            bot.motor().walk(away);
            bot.motor().setSprinting(true);
            fireEscapeTicks++;
            return;
        }

        bot.motor().stopWalk();
        bot.motor().setSprinting(false);
        // After the move ticks, fireEscapeTicks stays at the limit. Each later tick comes back
        // here and waits until the bot is on the ground before placing water.
        if (!bot.onGround()) return;

        GameWorld w = bot.world();
        Pos waterPos = bot.blockPos();
        // Water goes into the block at the bot's feet if it can be replaced, otherwise into the
        // block above. If neither can be replaced, the attempt is retried on the next tick.
        if (!WorldUtil.canBeReplaced(w, waterPos)) {
            if (!WorldUtil.canBeReplaced(w, waterPos.above())) return;
            waterPos = waterPos.above();
        }
        GameItem oldMain = bot.getItem(EquipSlot.HAND).copy();
        bot.setItem(EquipSlot.HAND, GameItem.of(Items.WATER_BUCKET));
        bot.setPitchNow(90);
        w.block(waterPos).setType(Blocks.WATER);
        bot.swing();
        w.playSound(Vec3.of(waterPos), Sounds.ITEM_BUCKET_EMPTY, SoundCategory.PLAYERS, 1.0f, 1.0f);
        // The water is registered with the manager's temporary blocks. Its position is kept so the
        // recovery step can remove it and take it back.
        bot.manager().temporaryBlocks().add(w, waterPos, Blocks.WATER, 52);
        fireEscapeWaterPos = waterPos;
        fireEscapeWaterWorld = w;
        fireEscapeWaterCleanupTicks = 0;
        bot.setItem(EquipSlot.HAND, oldMain);
        // The escape state is cleared, but fireEscapeWaterPos stays set, so the recovery countdown
        // keeps running.
        resetFireEscape();
    }

    private void tickFireEscapeWaterRecovery() {
        if (fireEscapeWaterPos == null) return;
        fireEscapeWaterCleanupTicks++;
        if (fireEscapeWaterCleanupTicks < FIRE_WATER_PICKUP_TICKS) return;

        GameWorld w = fireEscapeWaterWorld;
        GameBlock b = w.block(fireEscapeWaterPos);
        // Water is scooped up only if the bot is still in the same world and the block is still
        // water. In every case the stored position is forgotten afterwards.
        if (w.equals(bot.world()) && b.type() == Blocks.WATER) {
            bot.manager().temporaryBlocks().remove(w, fireEscapeWaterPos);
            GameItem oldMain = bot.getItem(EquipSlot.HAND).copy();
            bot.motor().stopWalk();
            bot.motor().setSprinting(false);
            bot.lookAt(Vec3.center(fireEscapeWaterPos));
            bot.setPitchNow(90);
            bot.setItem(EquipSlot.HAND, GameItem.of(Items.BUCKET));
            b.setType(Blocks.AIR); // bucket takes the source block
            bot.swing();
            w.playSound(Vec3.of(fireEscapeWaterPos), Sounds.ITEM_BUCKET_FILL, SoundCategory.PLAYERS, 1.0f, 1.0f);
            bot.setItem(EquipSlot.HAND, oldMain);
        }
        fireEscapeWaterPos = null;
        fireEscapeWaterCleanupTicks = 0;
    }

    private void resetFireEscape() {
        fireEscapeActive = false;
        fireEscapeTicks = 0;
        fireEscapeSource = null;
    }

    // ## Eating
    private void startEating(GameItem food, boolean golden) {
        // A new meal never starts while one is running or while the bot has no body. This keeps
        // savedMainHand from being overwritten.
        if (food.isEmpty() || eatingTicks > 0 || bot.entity() == null) return;
        eatingGoldenApple = golden;
        currentFood = food.copy();
        savedMainHand = bot.getItem(EquipSlot.HAND).copy();
        if (bot.combat().isBlocking()) bot.combat().stopBlock();
        bot.motor().stopWalk();
        bot.motor().setSprinting(false);
        bot.setItem(EquipSlot.HAND, currentFood.copy());
        bot.entity().startUsingItem(EquipSlot.HAND);
        eatingTicks = EAT_TICKS;
    }

    private void tickEating() {
        if (bot.combat().isBlocking()) bot.combat().stopBlock();
        bot.motor().stopWalk();
        bot.motor().setSprinting(false);
        // Eating particles and chomping sound.
        BotBody e = bot.entity();
        // Effects are checked before the countdown drops. With EAT_TICKS at 32 they play when the
        // countdown is 24, 20, 16, 12, 8 and 4, which is six times per meal.
        if (eatingTicks % 4 == 0 && eatingTicks < EAT_TICKS - 6 && e != null) {
            GameWorld w = e.world();
            // Particles at the mouth: slightly in front of and below the eyes.
            Vec3 mouth = bot.eyePos().add(bot.lookVector().scale(0.3)).add(0, -0.1, 0);
            w.spawnItemParticle(mouth, 5, 0.1, 0.1, 0.1, 0.05, currentFood);
            w.playSound(e.position(), Sounds.ENTITY_GENERIC_EAT, SoundCategory.PLAYERS,
                    0.5f + 0.5f * ThreadLocalRandom.current().nextInt(2),
                    (ThreadLocalRandom.current().nextFloat() - ThreadLocalRandom.current().nextFloat()) * 0.2f + 1.0f);
        }
        // Starting from 32, the 32nd call brings the countdown to zero, clears the active item,
        // applies the food and restores the saved hand item.
        eatingTicks--;
        if (eatingTicks > 0) return;

        if (e != null) {
            e.clearActiveItem();
            e.world().playSound(e.position(), Sounds.ENTITY_PLAYER_BURP, SoundCategory.PLAYERS,
                    0.5f, ThreadLocalRandom.current().nextFloat() * 0.1f + 0.9f);
        }
        applyFood(currentFood, eatingGoldenApple);
        bot.setItem(EquipSlot.HAND, savedMainHand.copy());
        currentFood = GameItem.empty();
        savedMainHand = GameItem.empty();
        eatingGoldenApple = false;
    }

    private void applyFood(GameItem food, boolean golden) {
        BotBody e = bot.entity();
        if (golden) {
            // A golden apple restores hunger and adds regeneration and absorption effects. It also
            // starts the cooldown that shouldUseGoldenApple checks.
            bot.hunger().eat(4, 1.2f);
            if (e != null) {
                e.addEffect(Effect.REGENERATION, 100, 1);
                e.addEffect(Effect.ABSORPTION, 2400, 0);
            }
            gappleCooldown = GAPPLE_COOLDOWN;
            return;
        }
        ItemType type = food.type();
        // Any food type not listed here falls through to the last branch, eat(2, 0.5f).
        if (type == Items.COOKED_BEEF) bot.hunger().eat(8, 0.8f);
        else if (type == Items.CARROT) bot.hunger().eat(3, 0.6f);
        else if (type == Items.POTATO) bot.hunger().eat(1, 0.6f);
        else bot.hunger().eat(2, 0.5f);
    }
}
