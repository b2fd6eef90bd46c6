// Stand-in for the Paper server: an entity with position, velocity, block collision and persistent data.
package dev.ixvador.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.entity.EntityPortalEnterEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class StandinEntity implements Entity, Recipient {
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final double EPS = 1e-7;

    final StandinServer server;
    final EntityType type;
    private final UUID uuid;
    private final int id = IDS.incrementAndGet();
    private final PersistentDataContainer data = new Pdc();
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    StandinWorld world;
    double x, y, z, width, height;
    float yaw, pitch, fallDistance;
    Vector velocity = new Vector();
    /** The portal block the entity's box touched in its last move, or null. */
    Material portal;
    boolean onGround, inWater, inLava, collided, removed, gravity = true, invulnerable, persistent = true,
            glowing, nameVisible;
    int ticksLived, fireTicks, portalCooldown;
    Component customName;
    Pose pose = Pose.STANDING;
    final List<Entity> passengers = new ArrayList<>();
    StandinEntity vehicle;

    StandinEntity(StandinWorld world, Location at, EntityType type, UUID uuid) {
        this.server = world.server;
        this.world = world;
        this.type = type;
        this.uuid = uuid != null ? uuid : UUID.randomUUID();
        double[] size = Kinds.stats(type);
        width = size[0];
        height = size[1];
        place(at);
    }

    private void place(Location at) {
        x = at.getX();
        y = at.getY();
        z = at.getZ();
        setRotation(at.getYaw(), at.getPitch());
    }

    // ---- the tick ----

    /** Once a tick: counters, then riding or physics. */
    void tick() {
        ticksLived++;
        if (portalCooldown > 0) portalCooldown--;
        if (fireTicks > 0) fireTicks--;
        if (vehicle != null) {
            x = vehicle.x;
            y = vehicle.y + vehicle.height * 0.75;
            z = vehicle.z;
            fallDistance = 0;
        } else {
            physics();
        }
        if (y < world.minY - 64) belowWorld();
    }

    /** Gravity 0.04, then movement, then drag 0.98 (on the ground, times the block's slipperiness). */
    void physics() {
        if (gravity) velocity.setY(velocity.getY() - 0.04);
        float slip = onGround ? slipperiness() : 1;
        move();
        double h = onGround ? slip * 0.98 : 0.98;
        velocity.setX(velocity.getX() * h).setY(velocity.getY() * 0.98).setZ(velocity.getZ() * h);
    }

    void belowWorld() { remove(EntityRemoveEvent.Cause.DISCARD); }

    float slipperiness() {
        return world.getType(floor(x), floor(y - 0.5000001), floor(z)).getSlipperiness();
    }

    /**
     * Moves by the velocity against the blocks' collision boxes, one axis at a time (y, then the larger
     * horizontal one); a blocked part of the velocity becomes 0. Updates on-ground, the fluid flags and the
     * fall distance (landing hands it to {@link #fell}).
     */
    final void move() {
        double dx = velocity.getX(), dy = velocity.getY(), dz = velocity.getZ();
        BoundingBox box = getBoundingBox();
        List<BoundingBox> blocks = world.collisions(new BoundingBox(box.getMinX() + Math.min(dx, 0), box.getMinY()
                + Math.min(dy, 0), box.getMinZ() + Math.min(dz, 0), box.getMaxX() + Math.max(dx, 0), box.getMaxY()
                + Math.max(dy, 0), box.getMaxZ() + Math.max(dz, 0)));
        double my = clip(1, dy, box, blocks);
        box.shift(0, my, 0);
        double mx, mz;
        if (Math.abs(dx) >= Math.abs(dz)) {
            box.shift(mx = clip(0, dx, box, blocks), 0, 0);
            box.shift(0, 0, mz = clip(2, dz, box, blocks));
        } else {
            box.shift(0, 0, mz = clip(2, dz, box, blocks));
            box.shift(mx = clip(0, dx, box, blocks), 0, 0);
        }
        x += mx;
        y += my;
        z += mz;
        collided = mx != dx || mz != dz;
        onGround = dy < 0 && my != dy;
        velocity = new Vector(mx != dx ? 0 : dx, my != dy ? 0 : dy, mz != dz ? 0 : dz);
        inWater = inLava = false;
        portal = null;
        BoundingBox in = getBoundingBox().expand(-0.001);
        for (int bx = floor(in.getMinX()); bx <= floor(in.getMaxX()); bx++) {
            for (int by = floor(in.getMinY()); by <= floor(in.getMaxY()); by++) {
                for (int bz = floor(in.getMinZ()); bz <= floor(in.getMaxZ()); bz++) {
                    BlockData d = world.data(bx, by, bz);
                    inWater |= StandinWorld.isWater(d);
                    inLava |= d.getMaterial() == Material.LAVA;
                    if (d.getMaterial() == Material.NETHER_PORTAL || d.getMaterial() == Material.END_PORTAL) {
                        portal = d.getMaterial();
                        new EntityPortalEnterEvent(this, new Location(world, bx, by, bz)).callEvent();
                    }
                }
            }
        }
        if (inWater) fallDistance = 0;
        if (onGround) {
            if (fallDistance > 0) fell(fallDistance);
            fallDistance = 0;
        } else if (my < 0) {
            fallDistance -= (float) my;
        }
    }

    /** How far the box may go along an axis (0 x, 1 y, 2 z) before it meets a block. */
    private static double clip(int axis, double d, BoundingBox e, List<BoundingBox> blocks) {
        for (BoundingBox b : blocks) {
            boolean overlaps = true;
            for (int a = 0; a < 3; a++) if (a != axis) overlaps &= lo(e, a) < hi(b, a) - EPS && hi(e, a) > lo(b, a) + EPS;
            if (!overlaps) continue;
            if (d > 0 && hi(e, axis) <= lo(b, axis) + EPS) d = Math.min(d, lo(b, axis) - hi(e, axis));
            else if (d < 0 && lo(e, axis) >= hi(b, axis) - EPS) d = Math.max(d, hi(b, axis) - lo(e, axis));
        }
        return d;
    }

    private static double lo(BoundingBox b, int a) { return a == 0 ? b.getMinX() : a == 1 ? b.getMinY() : b.getMinZ(); }
    private static double hi(BoundingBox b, int a) { return a == 0 ? b.getMaxX() : a == 1 ? b.getMaxY() : b.getMaxZ(); }

    static int floor(double v) { return StandinWorld.floor(v); }

    /** Landed after falling that far (living entities take fall damage). */
    void fell(float distance) {}

    /** Leaves the world for good: EntityRemoveEvent, then EntityRemoveFromWorldEvent. */
    void remove(EntityRemoveEvent.Cause cause) {
        if (removed) return;
        removed = true;
        for (Entity p : List.copyOf(passengers)) removePassenger(p);
        if (vehicle != null) vehicle.removePassenger(this);
        new EntityRemoveEvent(this, cause).callEvent();
        world.drop(this);
    }

    /** Puts the entity at a location, moving it to that location's world if it is another. */
    void relocate(Location to) {
        if (to.getWorld() instanceof StandinWorld w && w != world) {
            world.drop(this);
            world = w;
            place(to);
            w.add(this);
        } else {
            place(to);
        }
        fallDistance = 0;
        for (Entity p : passengers) ((StandinEntity) p).place(to);
    }

    // ---- CommandSender ----

    /** The custom name, else the kind's name ("Zombified Piglin"). */
    @Override
    public String getName() { return customName != null ? Text.plain(customName) : Text.titleCase(type.getKey().getKey()); }

    @Override
    public Component name() {
        return customName != null ? customName : Component.translatable("entity.minecraft." + type.getKey().getKey());
    }
    @Override public boolean hasPermission(String name) { return server.hasPermission(name, false); }

    @Override
    public String record(String kind, Component message) {
        String text = Text.plain(message);
        received.add(kind == null ? text : "[" + kind + "] " + text);
        return text;
    }

    @Override public String label() { return null; }

    /** What reached this entity as plain text, oldest first ("[title] ..." and the like for other than chat). */
    public List<String> received() { return received; }

    // ---- Entity ----

    @Override public UUID getUniqueId() { return uuid; }
    @Override public int getEntityId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }
    @Override public float getYaw() { return yaw; }
    @Override public float getPitch() { return pitch; }

    @Override
    public void setRotation(float yaw, float pitch) {
        this.yaw = Float.isFinite(yaw) ? ((yaw % 360) + 540) % 360 - 180 : 0;
        this.pitch = Float.isFinite(pitch) ? Math.max(-90, Math.min(90, pitch)) : 0;
    }

    /** Fires EntityTeleportEvent (not for players); a rider is taken off its vehicle, riders come along. */
    @Override
    public boolean teleport(Location location) {
        if (removed) return false;
        Location to = location.clone();
        if (to.getWorld() == null) to.setWorld(world);
        if (!(this instanceof Player)) {
            EntityTeleportEvent event = new EntityTeleportEvent(this, getLocation(), to);
            if (!event.callEvent()) return false;
            to = event.getTo().clone();
        }
        // Riders always come along in this stub. Paper's teleport returns false for an entity that
        // has passengers unless it is asked to keep them.
        if (vehicle != null) vehicle.removePassenger(this);
        relocate(to);
        return true;
    }

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public double getHeight() { return height; }
    @Override public double getWidth() { return width; }
    @Override
    public BoundingBox getBoundingBox() {
        return new BoundingBox(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }
    @Override public boolean isOnGround() { return onGround; }
    @Override public boolean isInWater() { return inWater; }
    @Override public boolean isInLava() { return inLava; }

    @Override
    public boolean isUnderWater() {
        return StandinWorld.isWater(world.data(floor(x), floor(y + eyeHeight()), floor(z)));
    }

    double eyeHeight() { return height * 0.85; }

    @Override public boolean isValid() { return !removed && !isDead(); }
    @Override public boolean isDead() { return removed; }
    @Override public void remove() { remove(EntityRemoveEvent.Cause.PLUGIN); }
    @Override public int getTicksLived() { return ticksLived; }
    /**
     * Always false here, unlike Paper, where it reports whether the entity has been made
     * invisible.
     */
    @Override public boolean isInvisible() { return false; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    @Override
    public boolean addPassenger(Entity passenger) {
        if (!(passenger instanceof StandinEntity p) || p == this || p.vehicle == this || p.removed) return false;
        if (p.vehicle != null) p.vehicle.removePassenger(p);
        p.vehicle = this;
        passengers.add(p);
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        ((StandinEntity) passenger).vehicle = null;
        return true;
    }

    @Override public Entity getVehicle() { return vehicle; }
    @Override public int getPortalCooldown() { return portalCooldown; }
    @Override public void setPortalCooldown(int cooldown) { portalCooldown = cooldown; }
    @Override public boolean hasGravity() { return gravity; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public void customName(Component name) { customName = name; }
    @Override public boolean isCustomNameVisible() { return nameVisible; }
    @Override public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    @Override public boolean isGlowing() { return glowing; }
    @Override public void setGlowing(boolean glowing) { this.glowing = glowing; }
    /**
     * The fixed flag is ignored here. In Paper, a fixed pose is kept until it is set again, and
     * the game does not change it.
     */
    @Override public void setPose(Pose pose, boolean fixed) { this.pose = pose; }

    @Override
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(world.getNearbyEntities(getBoundingBox().expand(dx, dy, dz)));
        out.remove(this);
        return out;
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public String toString() {
        return type + "{" + getName() + " " + String.format(Locale.ROOT, "%.2f %.2f %.2f", x, y, z) + "}";
    }

    /** Keyed values; has(key, type) is whether the value stored is of the type's complex class. */
    private static final class Pdc implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();

        /**
         * Stores the value exactly as given and ignores the type. Paper instead turns the value
         * into the type's primitive form through the type before storing it.
         */
        @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

        @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }
        @Override public void remove(NamespacedKey key) { values.remove(key); }
    }
}
