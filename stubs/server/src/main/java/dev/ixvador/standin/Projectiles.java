// Stand-in for the Paper server: projectiles that fly under gravity and hit entities or blocks.
package dev.ixvador.standin;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Each tick a projectile flies along a ray and hits the nearest living entity or block in its way,
 * then applies the effect of its kind.
 */
final class Projectiles {
    private Projectiles() {}

    /**
     * Each tick it flies its velocity along a ray: the first living entity (not its shooter in its first
     * ticks) or block on the way is hit: ProjectileHitEvent, then the kind's effect; a cancelled hit flies on.
     * Then drag 0.99 (0.6 in water) and its gravity.
     */
    abstract static class Thrown extends StandinEntity implements Projectile {
        private ProjectileSource shooter;
        boolean stuck;

        Thrown(StandinWorld w, Location at, EntityType t) { super(w, at, t, null); }

        abstract double fall();
        abstract void hit(StandinEntity entity, RayTraceResult block);

        Entity shooterEntity() { return shooter instanceof Entity e ? e : null; }

        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource source) { shooter = source; }

        @Override
        void physics() {
            if (stuck) {
                // The despawn counts the projectile's whole age, where the game counts only the
                // ticks it has sat in the ground, so an arrow that flew long vanishes sooner here.
                if (ticksLived > 1200) remove(EntityRemoveEvent.Cause.DESPAWN);
                return;
            }
            Vector v = velocity.clone(), from = new Vector(x, y, z);
            double len = v.length();
            if (len > 1e-7) {
                Vector dir = v.clone().normalize();
                RayTraceResult block = world.rayTraceBlocks(getLocation(), dir, len, FluidCollisionMode.NEVER, true);
                double reach = block == null ? len : Math.sqrt(block.getHitPosition().distanceSquared(from));
                StandinEntity target = null;
                for (StandinEntity e : world.entities.values()) {
                    if (!(e instanceof LivingEntity) || !e.isValid() || e == shooter && ticksLived < 5) continue;
                    RayTraceResult r = e.getBoundingBox().expand(0.3).rayTrace(from, dir, reach);
                    if (r != null) {
                        target = e;
                        reach = Math.sqrt(r.getHitPosition().distanceSquared(from));
                    }
                }
                if (target != null || block != null) {
                    Vector at = from.clone().add(dir.clone().multiply(reach));
                    x = at.getX();
                    y = at.getY();
                    z = at.getZ();
                    if (new ProjectileHitEvent(this, target, target == null ? block.getHitBlock() : null,
                            target == null ? block.getHitBlockFace() : null).callEvent()) {
                        hit(target, target == null ? block : null);
                        return;
                    }
                }
                x = from.getX() + v.getX();
                y = from.getY() + v.getY();
                z = from.getZ() + v.getZ();
                inWater = StandinWorld.isWater(world.data(floor(x), floor(y), floor(z)));
                setRotation((float) Math.toDegrees(Math.atan2(-v.getX(), v.getZ())),
                        (float) -Math.toDegrees(Math.asin(dir.getY())));
            }
            // Every kind keeps 0.6 of its speed in water here; in the game a trident keeps 0.99.
            velocity.multiply(inWater ? 0.6 : 0.99);
            if (gravity) velocity.setY(velocity.getY() - fall());
        }

        DamageSource source(DamageType type) {
            return DamageSource.builder(type).withDirectEntity(this).withCausingEntity(shooterEntity()).build();
        }
    }

    /** An arrow or trident: hurts what it hits by its speed times its base damage, sticks in blocks. */
    abstract static class ArrowBase extends Thrown implements AbstractArrow {
        private PickupStatus pickup = PickupStatus.ALLOWED;
        private boolean critical;
        private ItemStack item;

        ArrowBase(StandinWorld w, Location at, EntityType t, Material item) {
            super(w, at, t);
            this.item = new ItemStack(item);
        }

        @Override double fall() { return 0.05; }

        @Override
        void hit(StandinEntity entity, RayTraceResult block) {
            if (entity != null) {
                boolean trident = this instanceof Trident;
                // A critical arrow adds 0 to 2 here, where the game adds a random bonus of up to
                // half the damage plus one, and the base damage is fixed at 2 per unit of speed.
                double damage = trident ? 8 : Math.ceil(velocity.length() * 2)
                        + (critical ? ThreadLocalRandom.current().nextInt(3) : 0);
                ((LivingEntity) entity).damage(damage, source(trident ? DamageType.TRIDENT : DamageType.ARROW));
                if (!trident) remove(EntityRemoveEvent.Cause.HIT);
                else velocity.multiply(-0.01).setY(-0.1);
            } else {
                stuck = true;
                velocity.zero();
            }
        }

        @Override public void setPickupStatus(PickupStatus status) { pickup = status; }
        @Override public void setCritical(boolean critical) { this.critical = critical; }
        @Override public void setItemStack(ItemStack stack) { item = stack.clone(); }
    }

    static final class ArrowImpl extends ArrowBase implements Arrow {
        ArrowImpl(StandinWorld w, Location at) { super(w, at, EntityType.ARROW, Material.ARROW); }
    }

    static final class TridentImpl extends ArrowBase implements Trident {
        TridentImpl(StandinWorld w, Location at) { super(w, at, EntityType.TRIDENT, Material.TRIDENT); }
    }

    /** An ender pearl: where it lands its shooter goes (a player takes 5 damage). */
    static final class Pearl extends Thrown implements EnderPearl {
        Pearl(StandinWorld w, Location at) { super(w, at, EntityType.ENDER_PEARL); }

        @Override double fall() { return 0.03; }

        @Override
        void hit(StandinEntity entity, RayTraceResult block) {
            Entity owner = shooterEntity();
            Location at = getLocation();
            remove(EntityRemoveEvent.Cause.HIT);
            if (owner == null || !owner.isValid() || owner.getWorld() != world) return;
            at.setYaw(owner.getYaw());
            at.setPitch(owner.getPitch());
            if (owner.teleport(at) && owner instanceof Player p) p.damage(5, source(DamageType.ENDER_PEARL));
        }
    }

    /**
     * A firework rocket: straight up it speeds up (x1.15 sideways, +0.04 up a tick), shot at an angle it keeps
     * its velocity; it explodes at the end of its flight or on a hit, hurting the living within 5 blocks when
     * it has effects.
     */
    static final class Rocket extends Thrown implements Firework {
        private FireworkMeta meta = (FireworkMeta) new ItemStack(Material.FIREWORK_ROCKET).getItemMeta();
        private boolean angled;
        private int life;

        Rocket(StandinWorld w, Location at) { super(w, at, EntityType.FIREWORK_ROCKET); }

        @Override double fall() { return 0; }

        @Override
        void physics() {
            if (life == 0) {
                ThreadLocalRandom r = ThreadLocalRandom.current();
                life = 10 * (1 + meta.getPower()) + r.nextInt(6) + r.nextInt(7);
            }
            if (!angled) velocity.setX(velocity.getX() * 1.15).setY(velocity.getY() + 0.04).setZ(velocity.getZ() * 1.15);
            Vector keep = velocity.clone();
            super.physics();
            if (angled) velocity = keep;
            if (!removed && ticksLived >= life) hit(null, null);
        }

        @Override
        void hit(StandinEntity entity, RayTraceResult block) {
            remove(EntityRemoveEvent.Cause.EXPLODE);
            int effects = meta.getEffectsSize();
            if (effects == 0) return;
            // There is no line-of-sight check here, so walls do not shield entities from the
            // blast, unlike the game.
            for (Entity e : world.getNearbyEntities(getLocation(), 5, 5, 5)) {
                double d = e.getLocation().distance(getLocation());
                if (e instanceof LivingEntity l && d <= 5) {
                    l.damage((5 + 2 * effects) * Math.sqrt((5 - d) / 5), source(DamageType.FIREWORKS));
                }
            }
        }

        @Override public void setFireworkMeta(FireworkMeta meta) { this.meta = (FireworkMeta) meta.clone(); }
        @Override public void setShotAtAngle(boolean shotAtAngle) { angled = shotAtAngle; }
    }
}
