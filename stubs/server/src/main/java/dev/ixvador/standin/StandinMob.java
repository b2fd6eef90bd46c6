// Stand-in for the Paper server: a mob: runs its MobGoals, walks straight at its target or path point, hits in reach.
package dev.ixvador.standin;

import com.destroystokyo.paper.entity.Pathfinder;
import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.MobGoals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.util.Vector;

/**
 * Runs a mob's goals, kept sorted by priority number through the shared GOALS table, then walks it
 * straight at its target, hitting every 20 ticks in reach. Unlike Paper, it moves with no
 * pathfinding and chases any target it is given, even when no goal tells it to.
 */
public class StandinMob extends StandinLiving implements Mob {
    /** The goals the server runs for each mob, lowest priority number first. */
    static final MobGoals GOALS = new MobGoals() {
        @Override
        public <T extends Mob> void addGoal(T mob, int priority, Goal<T> goal) {
            List<Slot> goals = ((StandinMob) mob).goals;
            goals.add(new Slot(priority, goal));
            goals.sort(Comparator.comparingInt(s -> s.priority));
        }

        @Override
        public <T extends Mob> boolean hasGoal(T mob, GoalKey<T> key) {
            return ((StandinMob) mob).goals.stream().anyMatch(s -> s.goal.getKey().equals(key));
        }
    };

    private static final class Slot {
        final int priority;
        final Goal<?> goal;
        boolean running;

        Slot(int priority, Goal<?> goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    private final List<Slot> goals = new ArrayList<>();
    private LivingEntity target;
    private boolean aware = true;
    private int attackCooldown, swell;

    StandinMob(StandinWorld world, Location at, EntityType type) { super(world, at, type, null); }

    @Override
    void physics() {
        if (aware && !dead) {
            runGoals();
            walk();
        }
        super.physics();
    }

    /** Stops running goals that should not stay active, ticks the others, starts those free to start. */
    private void runGoals() {
        for (Slot s : List.copyOf(goals)) {
            if (s.running) {
                if (s.goal.shouldStayActive()) {
                    s.goal.tick();
                } else {
                    s.running = false;
                    s.goal.stop();
                }
            } else if (goals.stream().noneMatch(o -> o.running && o.priority <= s.priority
                    && !Collections.disjoint(o.goal.getTypes(), s.goal.getTypes())) && s.goal.shouldActivate()) {
                s.running = true;
                s.goal.start();
                s.goal.tick();
            }
        }
    }

    /** Straight at the target at the game's walking pace, jumping when blocked; hits in reach. */
    private void walk() {
        if (attackCooldown > 0) attackCooldown--;
        if (target != null && (target.isDead() || target.getWorld() != world)) target = null;
        if (target == null) return;
        Location goal = target.getLocation();
        double dx = goal.getX() - x, dz = goal.getZ() - z, d = Math.hypot(dx, dz);
        boolean reach = getBoundingBox().expand(0.828, 0, 0.828).overlaps(target.getBoundingBox());
        if (d > 1e-3) setRotation((float) Math.toDegrees(Math.atan2(-dx, dz)), pitch);
        if (!reach && d > 1e-3) {
            double s = getAttribute(Attribute.MOVEMENT_SPEED).getValue();
            float slip = slipperiness();
            double a = onGround ? s * s * 0.216 / (slip * slip * slip) : 0.02 * s;
            velocity.add(new Vector(dx / d * a, 0, dz / d * a));
            if (collided && onGround) velocity.setY(0.42);
        }
        swell = reach && this instanceof Creeper ? swell + 1 : 0;
        if (swell >= 30) {
            world.explode(this, this, getLocation(), 3);
            remove(EntityRemoveEvent.Cause.EXPLODE);
            return;
        }
        AttributeInstance damage = getAttribute(Attribute.ATTACK_DAMAGE);
        if (reach && attackCooldown == 0 && damage != null) {
            attackCooldown = 20;
            target.damage(damage.getValue(), DamageSource.builder(DamageType.MOB_ATTACK).withCausingEntity(this)
                    .withDirectEntity(this).build());
        }
    }

    @Override public LivingEntity getTarget() { return target; }
    @Override public void setTarget(LivingEntity target) { this.target = target; }
    @Override public boolean isAware() { return aware; }
    @Override public void setAware(boolean aware) { this.aware = aware; }
    public boolean isAdult() { return true; }

    @Override
    public Pathfinder getPathfinder() {
        return new Pathfinder() {
            // The walk follows the target itself: there is no path to drop.
            @Override public void stopPathfinding() {}
        };
    }
}
