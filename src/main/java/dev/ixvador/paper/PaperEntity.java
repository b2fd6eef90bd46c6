/*
 * Wraps a Bukkit entity as the platform's GameEntity, with most methods reading or writing the
 * entity directly. Entities that cross over, such as passengers, the vehicle and nearby entities,
 * go through PaperEntities, so each Bukkit entity keeps its single cached wrapper in both
 * directions. Positions, velocities and boxes are copied into the util value types Vec3 and Box.
 * Persistent marks are string values stored in the entity's data container, under keys in the
 * plugin's namespace.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.EntityKind;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Place;
import dev.ixvador.util.Box;
import dev.ixvador.util.Locations;
import dev.ixvador.util.PaperCompat;
import dev.ixvador.util.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** A Bukkit {@link Entity} as a {@link GameEntity}, the base of every entity wrapper {@link PaperEntities} gives. */
public class PaperEntity implements GameEntity {
    /**
     * Protected so that subclasses can cast it to their narrower Bukkit type in their own bukkit()
     * overrides.
     */
    protected final Entity entity;

    /**
     * Package-private: wrappers come from PaperEntities.wrap so the cache holds one per entity,
     * and a wrapper built elsewhere would fail == comparisons against the cached one.
     */
    PaperEntity(Entity entity) { this.entity = entity; }

    public Entity bukkit() { return entity; }

    /** The key of the persistent mark {@code key}, in this plugin's namespace. */
    static NamespacedKey markKey(String key) { return new NamespacedKey(PaperServer.plugin(), key); }

    /**
     * Each element goes through PaperEntities.of instead of a new wrapper, so the list holds the
     * same instances other lookups return. The list itself is a fresh mutable ArrayList.
     */
    static List<GameEntity> wrap(List<Entity> entities) {
        List<GameEntity> out = new ArrayList<>();
        for (Entity e : entities) out.add(PaperEntities.of(e));
        return out;
    }

    @Override
    public UUID uuid() { return entity.getUniqueId(); }

    @Override
    public int entityId() { return entity.getEntityId(); }

    @Override
    public EntityKind kind() { return Kinds.of(entity.getType()); }

    @Override
    public GameWorld world() { return PaperWorld.of(entity.getWorld()); }

    /**
     * A new Vec3 on each call; it does not follow the entity as it moves afterwards.
     */
    @Override
    public Vec3 position() { return new Vec3(entity.getX(), entity.getY(), entity.getZ()); }

    @Override
    public float yaw() { return entity.getYaw(); }

    @Override
    public float pitch() { return entity.getPitch(); }

    /**
     * Copied into a Vec3, so changing the result does not move the entity; setVelocity must be
     * called to apply a new one.
     */
    @Override
    public Vec3 velocity() { Vector v = entity.getVelocity(); return new Vec3(v.getX(), v.getY(), v.getZ()); }

    @Override
    public void setVelocity(Vec3 v) { entity.setVelocity(new Vector(v.x(), v.y(), v.z())); }

    @Override
    public boolean isValid() { return entity.isValid(); }

    @Override
    public boolean isDead() { return entity.isDead(); }

    @Override
    public double height() { return entity.getHeight(); }

    @Override
    public double width() { return entity.getWidth(); }

    @Override
    public Box boundingBox() {
        BoundingBox b = entity.getBoundingBox();
        return new Box(b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ());
    }

    @Override
    public boolean isOnGround() { return entity.isOnGround(); }

    @Override
    public boolean isInWater() { return entity.isInWater(); }

    @Override
    public boolean isInLava() { return entity.isInLava(); }

    @Override
    public boolean isUnderWater() { return entity.isUnderWater(); }

    @Override
    public boolean isInvisible() { return entity.isInvisible(); }

    @Override
    public int fireTicks() { return entity.getFireTicks(); }

    @Override
    public void setFireTicks(int ticks) { entity.setFireTicks(ticks); }

    @Override
    public float fallDistance() { return entity.getFallDistance(); }

    @Override
    public void setFallDistance(float blocks) { entity.setFallDistance(blocks); }

    @Override
    public List<GameEntity> passengers() { return wrap(entity.getPassengers()); }

    /**
     * A null vehicle, when the entity rides nothing, comes back as null through PaperEntities.of.
     */
    @Override
    public GameEntity vehicle() { return PaperEntities.of(entity.getVehicle()); }

    /**
     * The passenger must be a wrapper from PaperEntities, since any other GameEntity fails the
     * cast in PaperEntities.bukkit; a null passenger is passed on as null.
     */
    @Override
    public boolean addPassenger(GameEntity passenger) { return entity.addPassenger(PaperEntities.bukkit(passenger)); }

    @Override
    public boolean removePassenger(GameEntity passenger) { return entity.removePassenger(PaperEntities.bukkit(passenger)); }

    @Override
    public boolean teleport(GameWorld world, Vec3 pos, float yaw, float pitch) {
        // World, position, yaw and pitch are packed into one Bukkit Location, and Bukkit's own
        // success flag is returned.
        return entity.teleport(new Location(PaperWorld.bukkit(world), pos.x(), pos.y(), pos.z(), yaw, pitch));
    }

    @Override
    public Place place() { return Locations.place(entity.getLocation()); }

    @Override
    public void remove() { entity.remove(); }

    @Override
    public void setRotation(float yaw, float pitch) { entity.setRotation(yaw, pitch); }

    @Override
    public int ticksLived() { return entity.getTicksLived(); }

    @Override
    public int portalCooldown() { return entity.getPortalCooldown(); }

    @Override
    public void setPortalCooldown(int ticks) { entity.setPortalCooldown(ticks); }

    @Override
    public boolean hasGravity() { return entity.hasGravity(); }

    @Override
    public void setGravity(boolean apply) { entity.setGravity(apply); }

    /**
     * Read through PaperCompat, whereas setInvulnerable below writes the entity's own flag
     * directly.
     */
    @Override
    public boolean isInvulnerable() { return PaperCompat.isMarkedInvulnerable(entity); }

    @Override
    public void setInvulnerable(boolean invulnerable) { entity.setInvulnerable(invulnerable); }

    /**
     * Only the key's presence is checked, whatever its data type; setMark always stores its value
     * as a string.
     */
    @Override
    public boolean hasMark(String key) { return entity.getPersistentDataContainer().has(markKey(key)); }

    @Override
    public void setMark(String key, String value) {
        entity.getPersistentDataContainer().set(markKey(key), PersistentDataType.STRING, value);
    }

    @Override
    public void removeMark(String key) { entity.getPersistentDataContainer().remove(markKey(key)); }

    @Override
    public void setCustomName(Component name) { entity.customName(name); }

    @Override
    public void setCustomNameVisible(boolean visible) { entity.setCustomNameVisible(visible); }

    /**
     * Bukkit takes half-sizes of a box centred on this entity along each axis and leaves the
     * entity itself out; for example, 2, 1, 2 searches a box 4 by 2 by 4 blocks.
     */
    @Override
    public List<GameEntity> nearbyEntities(double dx, double dy, double dz) { return wrap(entity.getNearbyEntities(dx, dy, dz)); }
}
