/*
 * Flies the bot by elytra toward a chased player and is driven by one tick call per game tick.
 * When the target's position is unknown or more than 80 blocks away and the bot stands under open
 * sky, it picks a random waypoint, swaps an elytra into the chest slot and jumps. After a
 * three-tick countdown it starts gliding with a firework boost. While gliding it steers at the
 * waypoint, climbs over obstacles and fires more fireworks when stalling or below it. It lands
 * within 12 blocks of the waypoint or 30 of the target, and landing puts back the chest item
 * stashed at launch.
 */
package dev.ixvador.bot.mobility;

import dev.ixvador.bot.Bot;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.Items;
import dev.ixvador.platform.Particle;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.concurrent.ThreadLocalRandom;

public final class ElytraFlight {

    /**
     * Set by fireFirework and counted down by tickBoost, so each firework pushes the bot for this
     * many ticks.
     */
    private static final int BOOST_TICKS = 30;

    private final Bot bot;
    private boolean pathing;
    /**
     * Stays at -1 while no launch is counting down; otherwise it counts ticks from the jump, and
     * reaching 0 starts the glide.
     */
    private int launchDelay = -1;
    private Vec3 flightTarget;
    /**
     * Left empty when the bot already wore an elytra at launch, so restoreChest then falls back to
     * the phase chestplate.
     */
    private GameItem savedChest = GameItem.empty();
    private int fireworkCooldown;
    private int boostTicks;

    public ElytraFlight(Bot bot) {
        this.bot = bot;
    }

    public boolean isFlying() {
        return bot.entity() != null && bot.entity().isGliding();
    }

    public void tick(GamePlayer target, Vec3 known, Vec3 bearing) {
        // Losing the target, switching the setting off or a world change all land the bot at once
        // and also drop the waypoint.
        if (target == null || !bot.settings().useElytra.on() || !target.world().equals(bot.world())) {
            forceLand();
            return;
        }
        if (fireworkCooldown > 0) fireworkCooldown--;
        tickBoost();
        // An unknown position counts as infinitely far, so tickFlight never lands on target
        // distance and the bot never chases directly.
        double dist = known == null ? Double.POSITIVE_INFINITY : bot.distanceTo(known);
        if (isFlying()) {
            tickFlight(dist);
        } else {
            tickGround(known, bearing, dist);
        }
    }

    private void tickGround(Vec3 known, Vec3 bearing, double dist) {
        // An elytra still worn while not pathing is swapped back before anything else runs.
        if (!pathing && bot.getItem(EquipSlot.CHEST).type() == Items.ELYTRA) {
            restoreChest();
            return;
        }
        // After launch, a pathing bot back on the ground ends its flight here.
        if (pathing && launchDelay < 0) {
            pathing = false;
            restoreChest();
            return;
        }

        boolean directChase = known != null && dist <= 80.0;
        boolean openSky = WorldUtil.skyLight(bot.world(), bot.blockPos()) >= 15;
        if (directChase || !openSky) {
            // A launch still counting down is frozen, not cancelled.
            if (!pathing) launchDelay = -1;
            return;
        }

        if (!pathing) {
            ThreadLocalRandom r = ThreadLocalRandom.current();
            Vec3 dir = known != null
                    ? known.subtract(bot.pos()).horizontal().normalize() : bearing;
            // The fallback bearing may be null, and a zero-length direction gives no heading.
            if (dir == null || dir.lengthSqr() < 1.0e-6) return;
            // Turns dir a quarter turn in the horizontal plane, so (1,0,0) gives (0,0,1).
            Vec3 perp = new Vec3(-dir.z(), 0, dir.x()).normalize();
            // The waypoint lies 45 to 80 blocks ahead and 10 to 50 to either side, at 10 to 150
            // above the target or 10 to 70 above the bot.
            double forward = 45.0 + r.nextDouble() * 35.0;
            double lateral = (10.0 + r.nextDouble() * 40.0) * (r.nextBoolean() ? 1 : -1);
            Vec3 base = bot.pos().add(dir.scale(forward)).add(perp.scale(lateral));
            double height = known != null
                    ? known.y() + 10.0 + r.nextDouble() * 140.0
                    : bot.pos().y() + 10.0 + r.nextDouble() * 60.0;
            this.flightTarget = new Vec3(base.x(), height, base.z());
            this.pathing = true;
            this.launchDelay = 3;
            GameItem chest = bot.getItem(EquipSlot.CHEST);
            savedChest = chest.type() == Items.ELYTRA ? GameItem.empty() : chest.copy();
            bot.setItem(EquipSlot.CHEST, GameItem.of(Items.ELYTRA));
            bot.motor().jump();
            return;
        }

        if (launchDelay > 0) {
            launchDelay--;
            return;
        }
        if (launchDelay == 0) {
            launchDelay = -1;
            // The 0.5 upward speed lifts the bot before gliding and the firework take over.
            bot.motor().setVelocity(bot.velocity().withY(0.5));
            BotBody e = bot.entity();
            if (e != null) e.setGliding(true);
            fireFirework();
        }
    }

    private void tickFlight(double dist) {
        if (!pathing || flightTarget == null) {
            land();
            return;
        }
        if (bot.pos().distanceTo(flightTarget) < 12.0 || dist < 30.0) {
            land();
            return;
        }

        Vec3 to = flightTarget.subtract(bot.pos()).normalize();
        if (!WorldUtil.clearLine(bot.world(), bot.eyePos(), bot.eyePos().add(to.scale(12.0)))) {
            // An obstacle within 12 blocks tilts the heading steeply up: (1,0,0) becomes
            // (1,1.2,0), about (0.64,0.77,0) after normalizing.
            to = new Vec3(to.x(), 1.2, to.z()).normalize();
        }
        bot.lookAt(bot.eyePos().add(to));

        Vec3 v = bot.velocity();
        // The bot stalls when it moves under 0.5 horizontally or sinks faster than 0.4 per tick.
        boolean stalling = v.horizontalLength() < 0.5 || v.y() < -0.4;
        boolean needsAltitude = flightTarget.y() > bot.pos().y() + 5.0;
        if (fireworkCooldown <= 0 && (stalling || needsAltitude)) {
            fireFirework();
        }
    }

    private void tickBoost() {
        if (boostTicks <= 0) return;
        boostTicks--;
        if (!isFlying()) {
            boostTicks = 0;
            return;
        }
        Vec3 look = bot.lookVector();
        Vec3 v = bot.velocity();
        // Each axis gains a tenth of the look vector plus half the gap to 1.5 times it; with look
        // x of 1 and velocity x of 0.5 this adds 0.6, giving 1.1.
        bot.motor().setVelocity(v.add(
                look.x() * 0.1 + (look.x() * 1.5 - v.x()) * 0.5,
                look.y() * 0.1 + (look.y() * 1.5 - v.y()) * 0.5,
                look.z() * 0.1 + (look.z() * 1.5 - v.z()) * 0.5));
        // Spawns a particle only on even remaining counts, which is every other tick.
        if ((boostTicks & 1) == 0) {
            Vec3 p = bot.pos();
            bot.world().spawnParticle(Particle.FIREWORK, p, 1, 0.0, 0.0, 0.0, 0.02);
        }
    }

    /* Swap a firework into the mainhand, play the launch effect, then put the previous hand item back. */
    private void fireFirework() {
        // The hand item is copied before the firework replaces it and is put back in the same
        // call.
        GameItem previous = bot.getItem(EquipSlot.HAND).copy();
        bot.setItem(EquipSlot.HAND, GameItem.of(Items.FIREWORK_ROCKET));
        bot.swing();
        bot.world().playSound(bot.pos(), Sounds.ENTITY_FIREWORK_ROCKET_LAUNCH,
                SoundCategory.AMBIENT, 3f, 1f);
        boostTicks = BOOST_TICKS;
        fireworkCooldown = 60;
        bot.setItem(EquipSlot.HAND, previous);
    }

    private void land() {
        pathing = false;
        launchDelay = -1;
        boostTicks = 0;
        BotBody e = bot.entity();
        if (e != null && e.isGliding()) e.setGliding(false);
        restoreChest();
    }

    private void forceLand() {
        pathing = false;
        launchDelay = -1;
        flightTarget = null;
        boostTicks = 0;
        BotBody e = bot.entity();
        if (e != null && e.isGliding()) e.setGliding(false);
        // Restores only when an elytra is worn or an item is stashed.
        if (bot.getItem(EquipSlot.CHEST).type() == Items.ELYTRA || !savedChest.isEmpty()) {
            restoreChest();
        }
    }

    /* Restore the stashed chest item, or fall back to the phase chestplate when nothing was stashed. */
    private void restoreChest() {
        if (bot.getItem(EquipSlot.CHEST).type() != Items.ELYTRA && savedChest.isEmpty()) return;
        GameItem restore = savedChest.isEmpty() ? bot.progression().chestplateForPhase() : savedChest;
        bot.setItem(EquipSlot.CHEST, restore);
        savedChest = GameItem.empty();
    }
}
