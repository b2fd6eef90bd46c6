// Stand-in for the Paper API: an entity in a world, implemented by the stand-in server.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, PersistentDataHolder {
    UUID getUniqueId();
    int getEntityId();
    EntityType getType();
    World getWorld();
    /** A copy of the position and rotation. */
    Location getLocation();
    double getX();
    double getY();
    double getZ();
    float getYaw();
    float getPitch();
    void setRotation(float yaw, float pitch);
    boolean teleport(Location location);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    double getHeight();
    double getWidth();
    BoundingBox getBoundingBox();
    boolean isOnGround();
    boolean isInWater();
    boolean isInLava();
    boolean isUnderWater();
    boolean isValid();
    boolean isDead();
    void remove();
    int getTicksLived();
    boolean isInvisible();
    int getFireTicks();
    void setFireTicks(int ticks);
    float getFallDistance();
    void setFallDistance(float distance);
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    /** The entity this one rides, or null. */
    Entity getVehicle();
    int getPortalCooldown();
    void setPortalCooldown(int cooldown);
    boolean hasGravity();
    void setGravity(boolean gravity);
    boolean isInvulnerable();
    void setInvulnerable(boolean invulnerable);
    void setPersistent(boolean persistent);
    void customName(Component customName);
    boolean isCustomNameVisible();
    void setCustomNameVisible(boolean visible);
    boolean isGlowing();
    void setGlowing(boolean glowing);
    /** fixed keeps the pose until it is set again. */
    void setPose(Pose pose, boolean fixed);
    /** Entities within x, y, z of this one's bounding box, not itself. */
    List<Entity> getNearbyEntities(double x, double y, double z);
}
