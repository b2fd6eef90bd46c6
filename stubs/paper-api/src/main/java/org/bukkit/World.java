// Stand-in for the Paper API: a world of blocks and entities, implemented by the stand-in server.
package org.bukkit;

import io.papermc.paper.block.fluid.FluidData;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Declares only a subset of Paper's World methods, so code built against this stub can call no
 * others; getBlockAt(Location) is a default method here that delegates to the coordinate overload,
 * whereas Paper declares it abstract.
 */
public interface World {
    UUID getUID();
    String getName();
    Environment getEnvironment();
    int getMinHeight();
    int getMaxHeight();
    int getLogicalHeight();
    boolean hasCeiling();
    boolean isDayTime();
    Difficulty getDifficulty();
    <T> T getGameRuleValue(GameRule<T> rule);
    Location getSpawnLocation();

    boolean isChunkLoaded(int x, int z);
    Chunk getChunkAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    boolean removePluginChunkTicket(int x, int z, Plugin plugin);
    void removePluginChunkTickets(Plugin plugin);

    Block getBlockAt(int x, int y, int z);
    default Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
    Material getType(int x, int y, int z);
    FluidData getFluidData(int x, int y, int z);
    int getHighestBlockYAt(int x, int z, HeightMap heightMap);
    /** The first block hit along the ray, or null. */
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                  FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
    void spawnParticle(Particle particle, double x, double y, double z, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data);

    List<Player> getPlayers();
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
    Collection<Entity> getNearbyEntities(BoundingBox box);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    /** Builds the entity, runs function on it, then adds it to the world. */
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
    Entity spawnEntity(Location location, EntityType type);
    Item dropItemNaturally(Location location, ItemStack item);

    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
