package dev.ixvador.bot.mobility;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.ai.Navigator;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.Dimension;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameBoat;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Items;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.RayHit;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Emergency landing save: place a water bucket under the bot or ride a boat down and break it.
 * <p>
 * Boats spawned here are tracked by UUID so they can be cleaned up, and placed water is
 * picked back up shortly after landing.
 */
public final class MlgClutch
{
    // Extra fall distance tolerated beyond the navigator's planned drop before the clutch arms.
    private static final float PLANNED_FALL_SLACK = 0.5f;

    private final Bot bot;
    private int cooldown;

    /**
     * While boatClutching is set, tickBoatClutch counts boatTicks and ends the ride by the 41st
     * tick at the latest.
     */
    private boolean boatClutching; private int boatTicks;
    /**
     * A non-null waterPos blocks any new clutch until the water is picked up. waterWorld keeps the
     * world it was placed in.
     */
    private Pos waterPos; private GameWorld waterWorld; private int waterTicks;

    /**
     * UUIDs leave this set only through breakBoat, cleanupBoats and discardBoats.
     */
    private final Set<UUID> spawnedBoats = new HashSet<>();

    public MlgClutch(Bot bot)
    {
        this.bot = bot;
    }

    /** Registers a boat spawned for this bot so it can be cleaned up later. */
    public void trackSpawnedBoat(GameBoat boat)
    {
        spawnedBoats.add(boat.uuid());
    }

    public boolean isOwnBoat(GameEntity e)
    {
        return e != null && spawnedBoats.contains(e.uuid());
    }

    public void tick(Navigator nav)
    {
        // The boat clutch is ticked before handleMlg, which will not start while boatClutching is
        // set.
        tickBoatClutch();
        if (bot.tickDelay(20)) cleanupBoats();
        if (cooldown > 0) cooldown--;
        handleMlg(nav);

        // Pick the placed water back up after 15 ticks.
        if (waterPos != null && ++waterTicks > 15)
        {
            GameWorld w = waterWorld;
            // The block is cleared only if it is still water and the bot is still in that world.
            // Either way, the pending state and the main hand are reset below.
            if (w.equals(bot.world()) && w.block(waterPos).type() == Blocks.WATER)
            {
                // Drop the temporary-block entry added at placement before clearing the block by
                // hand.
                bot.manager().temporaryBlocks().remove(w, waterPos);
                w.block(waterPos).setType(Blocks.AIR);
                w.playSound(dev.ixvador.util.Vec3.of(waterPos), dev.ixvador.platform.Sounds.ITEM_BUCKET_FILL, SoundCategory.PLAYERS, 1f, 1f);
                bot.manager().plugin().pathService().invalidate(w, waterPos);
            }
            waterPos = null;
            waterTicks = 0;
            bot.inventory().restorePreferredMainHand();
        }
    }

    private void tickBoatClutch()
    {
        if (!boatClutching) return;
        GameEntity vehicle = bot.vehicle();
        boatTicks++;
        // The timeout hits on the 41st tick.
        if (boatTicks > 40 || vehicle == null || !vehicle.isValid() || !(vehicle instanceof GameBoat))
        {
            // No longer in the boat, or timed out: break a boat still ridden after the timeout.
            if (vehicle instanceof GameBoat b && b.isValid() && boatTicks > 40)
            {
                breakBoat(b);
                // cooldown is set only on the timeout break. Leaving the boat any other way allows
                // a new clutch as soon as doMlg's cooldown has run out.
                cooldown = 20;
            }
            boatClutching = false; boatTicks = 0;
            bot.inventory().restorePreferredMainHand();
            return;
        }
        // Landed or stopped falling: break the boat.
        if ((bot.onGround() || Math.abs(vehicle.velocity().y()) < 0.05) && boatTicks > 5)
        {
            // Breaking waits until the 6th tick of the ride, even if the bot is already grounded.
            breakBoat((GameBoat) vehicle);
            boatClutching = false; boatTicks = 0;
            bot.inventory().restorePreferredMainHand();
        }
    }

    /** Periodically removes spawned boats that are gone or no longer needed. */
    private void cleanupBoats()
    {
        GameWorld w = bot.world();
        if (w == null || spawnedBoats.isEmpty()) return;
        for (Iterator<UUID> it = spawnedBoats.iterator(); it.hasNext();)
        {
            // Entries whose entity is gone or invalid are dropped from the set without a remove
            // call.
            GameEntity e = Platform.server().entity(it.next());
            if (!(e instanceof GameBoat b) || !b.isValid()) { it.remove(); continue; }
            boolean riddenByMe = b.passengers().contains(bot.entity());
            // Our transport boat we're actively riding: keep.
            if (riddenByMe && bot.brain().boat().isRiderBoat(b)) continue;
            // Keep occupied boats that are still airborne and young, or that we are riding.
            if (!b.passengers().isEmpty() && (!b.isOnGround() || riddenByMe) && (b.ticksLived() <= 60 || riddenByMe)) continue;
            // Everything else is removed: empty boats, and boats not ridden by this bot once they
            // are grounded or older than 60 ticks.
            b.remove();
            // Removing through the iterator avoids a ConcurrentModificationException.
            it.remove();
        }
    }

    public void discardBoats()
    {
        for (UUID id : spawnedBoats)
        {
            if (!(Platform.server().entity(id) instanceof GameBoat b) || !b.isValid()) continue;
            b.remove();
        }
        // The set is cleared even for boats that could not be found.
        spawnedBoats.clear();
    }

    public void breakBoat(GameBoat b)
    {
        // Dismount the bot before the boat is removed. Untracking it here keeps cleanupBoats from
        // visiting it again.
        if (b.passengers().contains(bot.entity())) b.removePassenger(bot.entity());
        b.world().playSound(b.position(), Sounds.ENTITY_PLAYER_ATTACK_WEAK, SoundCategory.PLAYERS, 0.8f, 1f);
        spawnedBoats.remove(b.uuid());
        b.remove();
    }

    private void handleMlg(Navigator nav)
    {
        if (bot.onGround() || boatClutching || cooldown > 0 || bot.isRiding() || waterPos != null) return;
        // A planned drop that is still within its expected height does not need a clutch.
        int plannedFall = nav.plannedFallHeight();
        // For example, a planned 3-block drop tolerates a fall distance up to 3.5. A plannedFall
        // of 0 or less never counts as planned.
        boolean planned = plannedFall > 0 && bot.entity() != null
                && bot.entity().fallDistance() <= plannedFall + PLANNED_FALL_SLACK;
        if (planned || bot.isInWater() || bot.isInLava()) return;
        // Only once falling fast enough.
        if (bot.velocity().y() > -0.6) return;
        GameWorld w = bot.world();
        Vec3 p = bot.pos();
        // Find the ground straight below, up to 10 blocks.
        dev.ixvador.platform.RayHit r = w.rayTraceBlocks(p,
                new Vec3(0, -1, 0), 10, false, true);
        // r is null when no block is hit within 10 blocks, and then there is no clutch.
        if (r == null) return;
        Pos ground = r.block();
        // Measured from the top face of the hit block: a bot at y 70.3 over ground at y 65 gives
        // 4.3, which acts.
        double distToGround = p.y() - (ground.y() + 1);
        // Act only when the ground is close: within 4.5 blocks.
        if (distToGround > 4.5 || distToGround < 0) return;

        doMlg(w, ground);
    }

    /**
     * cooldown is set before any placement, so a failed boat spawn or an unreplaceable block still
     * waits 40 ticks.
     */
    private void doMlg(GameWorld w, Pos ground)
    {
        // 2s before another attempt.
        cooldown = 40;
        boolean nether = w.dimension() == Dimension.NETHER;
        boolean waterLanding = isWaterLanding(w, ground);
        // Nether always uses a boat; elsewhere a boat half the time unless landing in water.
        boolean useBoat = nether || !waterLanding && ThreadLocalRandom.current().nextDouble() < 0.5;

        // && binds tighter than ||, so in the Nether the water check and the coin flip are
        // ignored.
        if (useBoat)
        {
            bot.setItem(EquipSlot.HAND, GameItem.of(Items.OAK_BOAT));
            bot.setPitchNow(90);
            // The boat goes on top of the ground block under the bot's x/z, facing the bot's yaw.
            Place l = new Place(w, bot.pos().x(), ground.y() + 1d, bot.pos().z(), bot.yaw(), 0);
            // If no boat comes back, nothing is armed and only the cooldown applies.
            if (w.spawnBoat(l) instanceof GameBoat boat)
            {
                trackSpawnedBoat(boat);
                bot.swing();
                boat.addPassenger(bot.entity());
                bot.motor().resetFallTracking();
                boatClutching = true; boatTicks = 0;
            }
        }
        else
        {
            bot.setItem(EquipSlot.HAND, GameItem.of(Items.WATER_BUCKET));
            bot.setPitchNow(90);
            Pos water = ground.above();
            if (WorldUtil.isWater(w, water))
            {
                // Landing in water already: nothing to place.
                bot.motor().resetFallTracking();
                bot.inventory().restorePreferredMainHand();
                return;
            }
            // A block that cannot be replaced gets no water, and waterPos stays null.
            if (WorldUtil.canBeReplaced(w, water))
            {
                w.block(water).setType(Blocks.WATER);
                w.playSound(dev.ixvador.util.Vec3.of(water), Sounds.ITEM_BUCKET_EMPTY, SoundCategory.PLAYERS, 1f, 1f);
                bot.swing();
                bot.motor().resetFallTracking();
                bot.manager().plugin().pathService().invalidate(w, water);
                // Registered as a temporary block; tick removes this entry again when it picks the
                // water up.
                bot.manager().temporaryBlocks().add(w, water, Blocks.WATER, 55);
                // Pickup happens on the 16th tick after this.
                waterPos = water; waterWorld = w; waterTicks = 0;
            }
            else bot.inventory().restorePreferredMainHand();
        }
    }

    private static boolean isWaterLanding(GameWorld w, Pos ground)
    {
        Pos landing = ground.above();
        if (!WorldUtil.isWater(w, landing)) return false;
        // True only when the landing block is water and countSurfaceWater within radius 2 finds at
        // least 5.
        return BoatRoutine.countSurfaceWater(w, landing, 2) >= 5;
    }
}
