/*
 * Drives a bot's ender-pearl use once per tick. A cooldown gates everything. After it comes a
 * rescue throw to a nearby standable block when the bot is near the world floor, in lava or
 * falling toward lava. Otherwise a Terminator-only throw closes distance on a far target. Both
 * paths use throwPearl, which swaps a pearl into the hand, launches it with slight random spread
 * and restores the previous hand item on the next server tick. The static helpers take the bot as
 * an argument, so they work without an instance.
 */
package dev.ixvador.bot.ability;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotDifficulty;
import dev.ixvador.bot.BotGroup;
import dev.ixvador.bot.Modes;
import dev.ixvador.bot.perception.Knowledge;
import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.Dimension;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameProjectile;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Items;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.ProjectileKind;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;

import java.util.concurrent.ThreadLocalRandom;

/** Ender-pearl tricks: rescue to safety, and long Terminator throws toward the target. */
public final class PearlAbility {
    private final Bot bot;
    /**
     * Ticks left before another throw may happen; counted down by tick and set by setCooldown.
     */
    private int cooldown;

    public PearlAbility(Bot bot) { this.bot = bot; }

    public void tick() {
        // A tick spent counting down does nothing else, so the next throw can come only on the
        // tick after the counter reaches zero.
        if (cooldown > 0) { cooldown--; return; }
        if (!bot.isAlive() || bot.capacityLocked() || !canUsePearl(bot)) return;
        BotDifficulty diff = bot.difficulty();

        if (shouldRescue()) {
            Pos safe = findSafeSpot();
            if (safe != null) {
                throwPearl(bot, Vec3.center(safe));
                setCooldown(diff, true);
            }
            // Rescue takes precedence even when no safe spot exists. That tick then ends with no
            // chase throw and no cooldown, so the search repeats on the next tick.
            return;
        }

        // Terminator long throw, only while the bot is chasing: a pearl that
        // lands some way short of a known target more than 15 blocks off.
        if (diff == BotDifficulty.TERMINATOR && isChasing()) {
            GamePlayer t = bot.target();
            Knowledge know = (t != null && t.world().equals(bot.world()))
                    ? bot.perception().about(t) : Knowledge.NOTHING;
            if (know.knowsPosition() && bot.distanceTo(know.pos()) > 15) {
                Vec3 dir = know.pos().subtract(bot.pos()).normalize();
                // Aims to land seven blocks short of the known position: a target 25 blocks off
                // gives a 18-block throw.
                double throwDist = Math.max(5, bot.distanceTo(know.pos()) - 7);
                // The landing point is snapped to its block and re-centred, so it can sit slightly
                // off the straight line to the target.
                throwPearl(bot, Vec3.center(bot.pos().add(dir.scale(throwDist)).toPos()));
                setCooldown(diff, false);
            }
        }
    }

    /** True unless the bot is idling or its group is escaping. */
    private boolean isChasing() {
        if (bot.idle() != null && bot.idle().isActive()) return false;
        BotGroup g = bot.group();
        return g == null || g.role() != Modes.BotRole.ESCAPE;
    }

    public static boolean canUsePearl(Bot bot) {
        if (!bot.settings().allowPearl.on() || bot.world() == null) return false;
        Modes.PearlDimension d = bot.settings().pearlDimension.get();
        Dimension env = bot.world().dimension();
        // The switch covers every PearlDimension constant, so a new constant must be added here.
        return switch (d) {
            case BOTH -> true;
            case OVERWORLD_ONLY -> env == Dimension.NORMAL;
            case NETHER_ONLY -> env == Dimension.NETHER;
        };
    }

    private boolean shouldRescue() {
        GameWorld w = bot.world();
        // Being within ten blocks of the world's minimum height counts as a fall into the void.
        if (bot.pos().y() < w.minHeight() + 10) return true;
        if (bot.isInLava()) return true;
        // Falling faster than 0.5 per tick with lava three blocks below the feet triggers the
        // rescue before contact.
        return bot.velocity().y() < -0.5
                && w.type(bot.blockPos().x(), bot.blockPos().y() - 3, bot.blockPos().z()) == Blocks.LAVA;
    }

    private Pos findSafeSpot() {
        GameWorld w = bot.world();
        Pos origin = bot.blockPos();
        // Radii run from 2 to 9, and each pass scans the whole square, so inner columns are
        // checked again. The first match in x, z, then y order wins, which need not be the
        // closest.
        for (int r = 2; r < 10; r++) for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            Pos target = origin.offset(x, 0, z);
            // Scan vertically for a solid, non-lava block with air above.
            for (int y = -5; y <= 5; y++) {
                Pos check = target.above(y);
                BlockType m = w.block(check).type();
                if (!m.is(BlockTrait.AIR) && m != Blocks.LAVA
                        && w.block(check.above()).type().is(BlockTrait.AIR)) {
                    // The air block above the solid support is the landing spot.
                    return check.above();
                }
            }
        }
        return null;
    }

    private void setCooldown(BotDifficulty diff, boolean rescue) {
        int seconds = 60;
        // Chase throws always use 60 seconds; only rescue cooldowns vary by difficulty.
        if (rescue) seconds = switch (diff) {
            case EASY -> 120; case MEDIUM -> 90; case HARD -> 60; case TERMINATOR -> 40;
        };
        double mult = bot.progression().pearlCooldownMultiplier() * bot.settings().pearlCooldownMult.value();
        // Seconds become ticks at 20 per second, then both multipliers apply. A HARD rescue with
        // multipliers 1.0 and 0.5 gives 60 * 20 * 0.5 = 600 ticks; the cast truncates any
        // fraction.
        cooldown = (int) (seconds * 20 * mult);
    }

    /** Actually throw a pearl at a target, right now. */
    public static void throwPearl(Bot bot, Vec3 target) {
        BotBody me = bot.entity();
        if (me == null) return;
        bot.lookAt(target);
        // Copied before the swap so the deferred restore puts back what the bot held.
        var previous = bot.getItem(EquipSlot.HAND).copy();
        bot.setItem(EquipSlot.HAND, GameItem.of(Items.ENDER_PEARL));

        Vec3 dir = target.subtract(bot.eyePos()).normalize();
        // Lifts the aim by 0.2 upward, renormalises and sets speed 1.5; Gaussian jitter is then
        // added per axis.
        Vec3 vel = new Vec3(dir.x(), dir.y() + 0.2, dir.z()).normalizeUnchecked().scale(1.5);
        ThreadLocalRandom r = ThreadLocalRandom.current();
        vel = vel.add(new Vec3(r.nextGaussian() * 0.0075, r.nextGaussian() * 0.0075,
                r.nextGaussian() * 0.0075).scale(1.5));

        // Launch from the bot's own entity and mark it as the shooter.
        GameProjectile pearl = me.launchProjectile(ProjectileKind.ENDER_PEARL, vel);
        pearl.setShooter(me);
        bot.swing();
        me.world().playSound(me.position(), Sounds.ENTITY_ENDER_PEARL_THROW,
                SoundCategory.NEUTRAL, 0.5f, 0.4f / (r.nextFloat() * 0.4f + 0.8f));

        // The restore waits one server tick and is skipped if the bot has died meanwhile.
        Platform.server().runNextTick(() -> {
            if (bot.isAlive()) {
                bot.setItem(EquipSlot.HAND, previous);
                bot.inventory().restorePreferredMainHand();
            }
        });
    }

    /** Throws a pearl on a raised arc toward the target. */
    public static void throwPearlArc(Bot bot, Vec3 target) {
        BotBody me = bot.entity();
        if (me == null) return;
        Vec3 p = bot.pos();
        double dx = target.x() - p.x(), dz = target.z() - p.z();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Aims 0.45 blocks higher per horizontal block, so a 20-block throw aims 9 blocks above
        // the target's height.
        double dy = target.y() - p.y() + horiz * 0.45;
        bot.lookAt(new Vec3(target.x(), p.y() + horiz * 0.45, target.z()));
        // The previous hand item is not saved here; the next tick restores the preferred main hand
        // instead.
        bot.setItem(EquipSlot.HAND, GameItem.of(Items.ENDER_PEARL));

        Vec3 vel = new Vec3(dx, dy, dz).normalizeUnchecked().scale(1.5);
        GameProjectile pearl = me.launchProjectile(ProjectileKind.ENDER_PEARL, vel);
        pearl.setShooter(me);
        me.world().playSound(me.position(), Sounds.ENTITY_ENDER_PEARL_THROW,
                SoundCategory.PLAYERS, 1f, 1f);
        bot.swing();
        Platform.server().runNextTick(() -> {
            if (bot.isAlive()) bot.inventory().restorePreferredMainHand();
        });
    }
}
