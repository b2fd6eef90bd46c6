/*
 * Adapts a Bukkit World to the platform's GameWorld interface. Platform value types (Vec3, Place,
 * Box, platform enums) become Bukkit Locations, Vectors and enums, and the Bukkit objects that
 * come back are wrapped through PaperEntities, PaperBlocks and PaperItems. Instances come only
 * from the static of factory, which keeps one wrapper per world UID in a shared map, and forget
 * drops that entry. Spawn methods set up each new entity inside the spawn callback, so the
 * settings are in place before the entity joins the world. The chunk-ticket methods all register
 * the plugin from PaperServer as the ticket owner.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.BlockSnapshot;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.BodySpec;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.Dimension;
import dev.ixvador.platform.Fluid;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GameBoat;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameItemEntity;
import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameProjectile;
import dev.ixvador.platform.GameRule;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Place;
import dev.ixvador.util.Box;
import dev.ixvador.util.Locations;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class PaperWorld implements GameWorld {

    private final World world;

    /**
     * Static and shared by every wrapper, keyed by world UID; a concurrent map so lookups from
     * several threads do not corrupt it. Entries are removed only by forget.
     */
    private static final java.util.Map<java.util.UUID, PaperWorld> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private PaperWorld(World world) {
        this.world = world;
    }

    /**
     * Returns null for a null world. A cached wrapper is reused only when it holds the very same
     * World object (reference check). If a world with the same UID is loaded again as a new World
     * instance, a fresh wrapper replaces the old entry.
     */
    public static PaperWorld of(World world) {
        if (world == null) return null;
        PaperWorld cached = CACHE.get(world.getUID());
        if (cached == null || cached.world != world) {
            cached = new PaperWorld(world);
            CACHE.put(world.getUID(), cached);
        }
        return cached;
    }

    public static void forget(World world) {
        // Returning null from computeIfPresent removes the entry. The identity check means that
        // forgetting a stale World keeps a newer wrapper that shares the same UID.
        CACHE.computeIfPresent(world.getUID(), (k, v) -> v.world == world ? null : v);
    }

    public static World bukkit(GameWorld w) {
        // Throws ClassCastException if given a GameWorld that is not a PaperWorld.
        return w == null ? null : ((PaperWorld) w).world;
    }

    public World bukkit() {
        return world;
    }

    @Override
    public UUID id() {
        return world.getUID();
    }

    @Override
    public String name() {
        return world.getName();
    }

    @Override
    public Dimension dimension() {
        return switch (world.getEnvironment()) {
            case NORMAL -> Dimension.NORMAL;
            case NETHER -> Dimension.NETHER;
            case THE_END -> Dimension.THE_END;
            // Any environment not listed, such as a custom one, maps to CUSTOM.
            default -> Dimension.CUSTOM;
        };
    }

    @Override
    public int minHeight() {
        return world.getMinHeight();
    }

    @Override
    public int maxHeight() {
        return world.getMaxHeight();
    }

    @Override
    public int logicalHeight() {
        return world.getLogicalHeight();
    }

    @Override
    public boolean hasCeiling() {
        return world.hasCeiling();
    }

    @Override
    public boolean isDayTime() {
        return world.isDayTime();
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return world.isChunkLoaded(chunkX, chunkZ);
    }

    @Override
    public BlockSnapshot chunkSnapshot(int chunkX, int chunkZ) {
        // getChunkAt loads the chunk if needed. The three false flags leave max-block-Y, biome and
        // biome temperature/rainfall data out of the snapshot.
        return new PaperChunkSnapshot(world.getChunkAt(chunkX, chunkZ).getChunkSnapshot(false, false, false));
    }

    @Override
    public GameBlock block(int x, int y, int z) {
        return new PaperBlock(this, world.getBlockAt(x, y, z));
    }

    @Override
    public BlockType type(int x, int y, int z) {
        return PaperBlocks.of(world.getType(x, y, z));
    }

    @Override
    public Fluid fluid(int x, int y, int z) {
        org.bukkit.Fluid f = world.getFluidData(x, y, z).getFluidType();
        if (f == org.bukkit.Fluid.WATER) return Fluid.WATER;
        if (f == org.bukkit.Fluid.FLOWING_WATER) return Fluid.FLOWING_WATER;
        if (f == org.bukkit.Fluid.LAVA) return Fluid.LAVA;
        if (f == org.bukkit.Fluid.FLOWING_LAVA) return Fluid.FLOWING_LAVA;
        // Any fluid type not matched above, including no fluid, falls through to EMPTY.
        return Fluid.EMPTY;
    }

    @Override
    public int highestY(int x, int z, boolean noLeaves) {
        // With noLeaves the heightmap skips leaf blocks, so under a tree the result is the top of
        // the ground or trunk rather than the canopy.
        return world.getHighestBlockYAt(x, z,
                noLeaves
                        ? org.bukkit.HeightMap.MOTION_BLOCKING_NO_LEAVES
                        : org.bukkit.HeightMap.MOTION_BLOCKING);
    }

    @Override
    public dev.ixvador.platform.RayHit rayTraceBlocks(dev.ixvador.util.Vec3 from, dev.ixvador.util.Vec3 direction,
                                                          double maxDistance, boolean liquids, boolean ignorePassable) {
        // liquids=true collides with every fluid block (ALWAYS); false lets the ray pass through
        // fluids (NEVER).
        RayTraceResult r = world.rayTraceBlocks(new Location(world, from.x(), from.y(), from.z()),
                new Vector(direction.x(), direction.y(), direction.z()), maxDistance,
                liquids ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER, ignorePassable);
        // A miss yields null. A hit block with no reported face still returns a RayHit whose face
        // is null.
        if (r == null || r.getHitBlock() == null) return null;
        org.bukkit.block.Block b = r.getHitBlock();
        Vector p = r.getHitPosition();
        return new dev.ixvador.platform.RayHit(new dev.ixvador.util.Pos(b.getX(), b.getY(), b.getZ()),
                r.getHitBlockFace() == null ? null : PaperBlocks.face(r.getHitBlockFace()),
                new dev.ixvador.util.Vec3(p.getX(), p.getY(), p.getZ()));
    }

    @Override
    public void playSound(dev.ixvador.util.Vec3 at, dev.ixvador.platform.GameSound sound,
                          dev.ixvador.platform.SoundCategory category, float volume, float pitch) {
        world.playSound(new Location(world, at.x(), at.y(), at.z()), PaperSounds.sound(sound),
                PaperSounds.category(category), volume, pitch);
    }

    @Override
    public void spawnParticle(dev.ixvador.platform.Particle particle, dev.ixvador.util.Vec3 at, int count,
                              double dx, double dy, double dz, double speed) {
        world.spawnParticle(PaperParticles.of(particle), at.x(), at.y(), at.z(), count, dx, dy, dz, speed);
    }

    @Override
    public void spawnBlockParticle(dev.ixvador.util.Vec3 at, int count, double dx, double dy, double dz, double speed,
                                   GameBlock block) {
        // The particles take the block's current block data; the block must be a PaperBlock or the
        // cast fails.
        world.spawnParticle(org.bukkit.Particle.BLOCK, at.x(), at.y(), at.z(), count, dx, dy, dz, speed,
                ((PaperBlock) block).bukkit().getBlockData());
    }

    @Override
    public void spawnItemParticle(dev.ixvador.util.Vec3 at, int count, double dx, double dy, double dz, double speed,
                                  GameItem item) {
        world.spawnParticle(org.bukkit.Particle.ITEM, at.x(), at.y(), at.z(), count, dx, dy, dz, speed,
                PaperItems.stack(item));
    }

    @Override
    public Boolean gameRule(GameRule rule) {
        org.bukkit.World w = world;
        // The switch has no default, so it must cover every GameRule constant; a new constant will
        // not compile until it is mapped here.
        return switch (rule) {
            case PVP -> (Boolean) w.getGameRuleValue(org.bukkit.GameRules.PVP);
            case NATURAL_HEALTH_REGENERATION -> (Boolean) w.getGameRuleValue(org.bukkit.GameRules.NATURAL_HEALTH_REGENERATION);
            case SHOW_DEATH_MESSAGES -> (Boolean) w.getGameRuleValue(org.bukkit.GameRules.SHOW_DEATH_MESSAGES);
        };
    }

    @Override
    public dev.ixvador.platform.Difficulty difficulty() {
        // Maps by ordinal, so the platform Difficulty must declare its constants in the same order
        // as Bukkit's Difficulty. Reordering either enum silently changes the result.
        return dev.ixvador.platform.Difficulty.values()[world.getDifficulty().ordinal()];
    }

    @Override
    public List<? extends GamePlayer> players() {
        // Builds a new list on every call, so changing the result does not affect the world.
        List<GamePlayer> out = new ArrayList<>();
        for (Player p : world.getPlayers()) {
            out.add(PaperEntities.of(p));
        }
        return out;
    }

    @Override
    public List<GameEntity> entities() {
        List<GameEntity> out = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            out.add(PaperEntities.of(e));
        }
        return out;
    }

    @Override
    public List<GameEntity> nearbyEntities(Box area) {
        List<GameEntity> out = new ArrayList<>();
        // The Box is turned into a Bukkit BoundingBox first; only entities whose bounds overlap it
        // are returned.
        for (Entity e : world.getNearbyEntities(Locations.boundingBox(area))) {
            out.add(PaperEntities.of(e));
        }
        return out;
    }

    @Override
    public List<GameEntity> nearbyEntities(dev.ixvador.util.Vec3 center, double dx, double dy, double dz) {
        java.util.List<GameEntity> out = new java.util.ArrayList<>();
        // dx, dy and dz are half-extents around the center. For example, center x=10 with dx=2
        // covers x from 8 to 12.
        for (org.bukkit.entity.Entity e : world.getNearbyEntities(
                new org.bukkit.Location(world, center.x(), center.y(), center.z()), dx, dy, dz)) {
            out.add(PaperEntities.of(e));
        }
        return out;
    }

    @Override
    public BotBody spawnBotBody(Place at, BodySpec spec) {
        Location loc = new Location(world, at.x(), at.y(), at.z(), at.yaw(), at.pitch());
        // The configuration runs inside the spawn callback, so the body never appears with default
        // settings. Non-persistent means it is not saved with the chunk.
        Mannequin mannequin = world.spawn(loc, Mannequin.class, m -> {
            m.setPersistent(false);
            m.setDescription(null);
            m.setProfile(PaperBotBody.profile(spec.profile()));
            m.customName(spec.name());
            m.setCustomNameVisible(spec.nameVisible());
            m.setCanPickupItems(false);
            m.setImmovable(false);
            // The max-health base is raised before setHealth because Bukkit rejects a health above
            // the current maximum. For example, spec.health 40 against the default max of 20 would
            // throw if the order were swapped.
            AttributeInstance hp = m.getAttribute(Attribute.MAX_HEALTH);
            if (hp != null) hp.setBaseValue(spec.health());
            m.setHealth(spec.health());
            // Tags the body with the spec's mark key and string value in its persistent data.
            m.getPersistentDataContainer().set(PaperEntity.markKey(spec.markKey()), PersistentDataType.STRING,
                    spec.markValue());
        });
        return PaperEntities.of(mannequin);
    }

    @Override
    public GameBoat spawnBoat(Place at) {
        Location loc = new Location(world, at.x(), at.y(), at.z(), at.yaw(), at.pitch());
        Entity e = world.spawnEntity(loc, EntityType.OAK_BOAT);
        // Returns null when the wrapped entity is not a GameBoat.
        return PaperEntities.of(e) instanceof GameBoat b ? b : null;
    }

    @Override
    public GameEntity spawnTnt(dev.ixvador.util.Vec3 at, int fuse, GameEntity source) {
        // fuse is in ticks, and the source becomes the entity credited for the explosion.
        Entity tnt = world.spawn(new Location(world, at.x(), at.y(), at.z()), TNTPrimed.class, t -> {
            t.setFuseTicks(fuse);
            t.setSource(PaperEntities.bukkit(source));
        });
        return PaperEntities.of(tnt);
    }

    @Override
    public GameProjectile spawnFirework(dev.ixvador.util.Vec3 at, GameItem firework, GameLiving shooter,
                                        dev.ixvador.util.Vec3 velocity) {
        org.bukkit.util.Vector vel = new Vector(velocity.x(), velocity.y(), velocity.z());
        org.bukkit.entity.Firework e = world.spawn(new org.bukkit.Location(world, at.x(), at.y(), at.z()),
                org.bukkit.entity.Firework.class, fw -> {
            // The item's meta is cast to FireworkMeta, so a non-firework item throws
            // ClassCastException.
            fw.setFireworkMeta((org.bukkit.inventory.meta.FireworkMeta) PaperItems.stack(firework).getItemMeta());
            fw.setShooter(PaperEntities.bukkit(shooter));
            // Fly along the given velocity instead of rising straight up.
            fw.setShotAtAngle(true);
            fw.setVelocity(vel);
        });
        // The cast assumes PaperEntities wraps a Firework as a GameProjectile.
        return (GameProjectile) PaperEntities.of(e);
    }

    @Override
    public void addChunkTicket(int chunkX, int chunkZ) {
        // The ticket keeps the chunk loaded until a matching remove or removeAllChunkTickets call.
        // Tickets are counted per plugin, not per caller.
        world.addPluginChunkTicket(chunkX, chunkZ, PaperServer.plugin());
    }

    @Override
    public void removeChunkTicket(int chunkX, int chunkZ) {
        world.removePluginChunkTicket(chunkX, chunkZ, PaperServer.plugin());
    }

    @Override
    public void loadChunkAsync(int chunkX, int chunkZ) {
        // The returned future is discarded; the call only starts the load and gives no completion
        // signal.
        world.getChunkAtAsync(chunkX, chunkZ);
    }

    @Override
    public void removeAllChunkTickets() {
        // Clears every ticket held by the plugin, including any added through other code that uses
        // the same plugin.
        world.removePluginChunkTickets(PaperServer.plugin());
    }

    @Override
    public String chunkLoadLevel(int chunkX, int chunkZ) {
        // Checking isChunkLoaded first keeps getChunkAt from loading a chunk just to report its
        // level; an unloaded chunk reports "UNLOADED".
        if (!world.isChunkLoaded(chunkX, chunkZ)) return String.valueOf(org.bukkit.Chunk.LoadLevel.UNLOADED);
        return String.valueOf(world.getChunkAt(chunkX, chunkZ).getLoadLevel());
    }

    @Override
    public dev.ixvador.util.Vec3 spawnPosition() {
        org.bukkit.Location spawn = world.getSpawnLocation();
        // Only the coordinates are kept; the spawn location's yaw and pitch are dropped.
        return new dev.ixvador.util.Vec3(spawn.getX(), spawn.getY(), spawn.getZ());
    }

    @Override
    public GameItemEntity dropItemNaturally(dev.ixvador.util.Vec3 at, GameItem item) {
        // Bukkit's natural drop adds a small random offset, so the item may not land exactly at
        // the given point.
        org.bukkit.entity.Item dropped = world.dropItemNaturally(
                new org.bukkit.Location(world, at.x(), at.y(), at.z()), PaperItems.stack(item));
        return PaperEntities.of(dropped);
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows the wrapped World and matches hashCode, so two wrappers of one world
        // compare equal even if they are not the cached instance.
        return o instanceof PaperWorld other && other.world.equals(world);
    }

    @Override
    public int hashCode() {
        return world.hashCode();
    }

    @Override
    public String toString() {
        return world.getName();
    }
}
