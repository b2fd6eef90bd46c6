// Stand-in for the Paper server: the entities that are no mobs: dropped items, experience orbs, lit TNT, boats.
package dev.ixvador.standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.inventory.ItemStack;

final class Things {
    private Things() {}

    /** A dropped stack; it despawns after five minutes. */
    static final class ItemImpl extends StandinEntity implements Item {
        private ItemStack stack = new ItemStack(Material.STONE);
        private int pickupDelay;

        ItemImpl(StandinWorld w, Location at) { super(w, at, EntityType.ITEM, null); }

        @Override
        void tick() {
            if (pickupDelay > 0 && pickupDelay < Short.MAX_VALUE) pickupDelay--;
            super.tick();
            if (ticksLived >= 6000) remove(EntityRemoveEvent.Cause.DESPAWN);
        }

        @Override public ItemStack getItemStack() { return stack.clone(); }
        @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
        @Override public int getPickupDelay() { return pickupDelay; }
        @Override public void setPickupDelay(int delay) { pickupDelay = delay; }
        /**
         * Fixed at true here, while Paper reports what setCanMobPickup last set, true by default.
         */
        @Override public boolean canMobPickup() { return true; }
    }

    static final class Orb extends StandinEntity implements ExperienceOrb {
        Orb(StandinWorld w, Location at) { super(w, at, EntityType.EXPERIENCE_ORB, null); }

        @Override
        void tick() {
            super.tick();
            if (ticksLived >= 6000) remove(EntityRemoveEvent.Cause.DESPAWN);
        }
    }

    /** Lit TNT: at the end of its fuse it explodes with power 4. */
    static final class Tnt extends StandinEntity implements TNTPrimed {
        private int fuse = 80;
        private Entity source;

        Tnt(StandinWorld w, Location at) { super(w, at, EntityType.TNT, null); }

        @Override
        void tick() {
            super.tick();
            if (!removed && --fuse <= 0) {
                world.explode(this, source, getLocation(), 4);
                remove(EntityRemoveEvent.Cause.EXPLODE);
            }
        }

        @Override public void setFuseTicks(int fuseTicks) { fuse = fuseTicks; }
        @Override public void setSource(Entity source) { this.source = source; }
    }

    /** A boat: it floats up to the water's surface and is steered by its velocity. */
    static final class BoatImpl extends StandinEntity implements Boat {
        BoatImpl(StandinWorld w, Location at) { super(w, at, EntityType.OAK_BOAT, null); }

        @Override
        void physics() {
            boolean under = StandinWorld.isWater(world.data(floor(x), floor(y + 0.3), floor(z)));
            if (gravity) velocity.setY(under ? 0.04 : inWater ? 0 : velocity.getY() - 0.04);
            move();
            double h = inWater ? 0.9 : onGround ? 0.5 : 0.9;
            velocity.setX(velocity.getX() * h).setZ(velocity.getZ() * h);
        }
    }
}
