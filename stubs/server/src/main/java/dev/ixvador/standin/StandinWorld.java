// Stand-in for the Paper server: a flat world of blocks and its entities (overworld, nether or end).
package dev.ixvador.standin;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import io.papermc.paper.block.fluid.FluidData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Difficulty;
import org.bukkit.Fluid;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRule;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Bed;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class StandinWorld implements World {
    /** The top of the overworld's flat ground (grass); entities stand at SURFACE + 1. */
    public static final int SURFACE = 63;
    /** Each block's default state, shared (callers must not change them). */
    private static final Map<Material, BlockData> DEFAULTS = new EnumMap<>(Material.class);

    static {
        for (Material m : Material.values()) if (m.isBlock()) DEFAULTS.put(m, m.createBlockData());
    }

    final StandinServer server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    /** The lowest and the highest y + 1, the top of the floor and the highest generated block. */
    final int minY, maxY, surface, top;
    /** Per chunk, the blocks that differ from the generator, by index in the chunk. */
    private final Map<Long, Changes> changes = new ConcurrentHashMap<>();
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();
    final Map<UUID, StandinEntity> entities = new LinkedHashMap<>();
    private final Location spawn;

    private static final class Changes {
        final Map<Integer, BlockData> blocks = new ConcurrentHashMap<>();
        volatile int top = Integer.MIN_VALUE;
    }

    /**
     * Overworld: bedrock at -64, stone, dirt, grass at 63. Nether (y 0..255): bedrock at 0 and 127, netherrack
     * up to 31 and from 123. End (y 0..255): end stone up to 48.
     */
    StandinWorld(StandinServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.minY = environment == Environment.NORMAL ? -64 : 0;
        this.maxY = environment == Environment.NORMAL ? 320 : 256;
        this.surface = environment == Environment.NORMAL ? SURFACE : environment == Environment.NETHER ? 31 : 48;
        this.top = environment == Environment.NETHER ? 127 : surface;
        this.spawn = new Location(this, environment == Environment.THE_END ? 100.5 : 0.5, surface + 1, 0.5);
    }

    /** What the flat generator puts at height y. */
    Material ground(int y) {
        if (y == minY || environment == Environment.NETHER && y == 127) return Material.BEDROCK;
        return switch (environment) {
            case NETHER -> y <= surface || y >= 123 && y < 127 ? Material.NETHERRACK : Material.AIR;
            case THE_END -> y <= surface ? Material.END_STONE : Material.AIR;
            default -> y < surface - 3 ? Material.STONE : y < surface ? Material.DIRT
                    : y == surface ? Material.GRASS_BLOCK : Material.AIR;
        };
    }

    private static BlockData defaults(Material m) { return DEFAULTS.get(m); }

    private static long key(int cx, int cz) { return (long) cx << 32 ^ cz & 0xffffffffL; }
    private int index(int x, int y, int z) { return (y - minY) << 8 | (z & 15) << 4 | x & 15; }

    /** The block state at a position; shared, so callers must not change it. */
    BlockData data(int x, int y, int z) {
        Changes c = changes.get(key(x >> 4, z >> 4));
        return data(c == null ? null : c.blocks, x, y, z);
    }

    /** The state among these changed blocks of a chunk, else the generator's. */
    private BlockData data(Map<Integer, BlockData> blocks, int x, int y, int z) {
        if (y < minY || y >= maxY) return defaults(Material.VOID_AIR);
        BlockData d = blocks == null ? null : blocks.get(index(x, y, z));
        return d != null ? d : defaults(ground(y));
    }

    void set(int x, int y, int z, BlockData data) {
        if (y < minY || y >= maxY) return;
        Changes c = changes.computeIfAbsent(key(x >> 4, z >> 4), k -> new Changes());
        if (data.equals(defaults(ground(y)))) {
            c.blocks.remove(index(x, y, z));
        } else {
            c.blocks.put(index(x, y, z), data.clone());
            if (y > c.top) c.top = y;
        }
    }

    /** The collision box of a block state at a position (empty at the corner when it has none). */
    static BoundingBox shape(BlockData d, int x, int y, int z) {
        Material m = d.getMaterial();
        String n = m.name();
        if (!m.isSolid() || d instanceof Openable o && o.isOpen() && n.endsWith("_FENCE_GATE")) {
            return box(x, y, z, 0, 0, 0, 0, 0, 0);
        }
        if (d.isFaceSturdy(BlockFace.UP, BlockSupport.FULL)) return box(x, y, z, 0, 0, 0, 1, 1, 1);
        if (d instanceof Bed) return box(x, y, z, 0, 0, 0, 1, 0.5625, 1);
        if (n.endsWith("_SLAB")) return box(x, y, z, 0, 0, 0, 1, 0.5, 1);
        if (n.endsWith("_FENCE")) return box(x, y, z, 0.375, 0, 0.375, 0.625, 1.5, 0.625);
        if (n.endsWith("_PANE")) return box(x, y, z, 0.4375, 0, 0.4375, 0.5625, 1, 0.5625);
        if (n.endsWith("_HEAD")) return box(x, y, z, 0.25, 0, 0.25, 0.75, 0.5, 0.75);
        if (m == Material.REPEATER || m == Material.COMPARATOR) return box(x, y, z, 0, 0, 0, 1, 0.125, 1);
        if (!(d instanceof Directional dir)) return box(x, y, z, 0, 0, 0, 1, 1, 1);
        BlockFace f = dir.getFacing();
        boolean alongX = f == BlockFace.EAST || f == BlockFace.WEST;
        if (n.endsWith("_FENCE_GATE")) {
            return alongX ? box(x, y, z, 0.375, 0, 0, 0.625, 1.5, 1) : box(x, y, z, 0, 0, 0.375, 1, 1.5, 0.625);
        }
        boolean open = d instanceof Openable o && o.isOpen();
        if (n.endsWith("_TRAPDOOR") && !open) return box(x, y, z, 0, 0, 0, 1, 0.1875, 1);
        // A door or an open trapdoor: a thin wall on the side away from where it faces (a door swung open
        // stands on the side to its left).
        BlockFace side = open && n.endsWith("_DOOR") ? switch (f) {
            case NORTH -> BlockFace.WEST;
            case WEST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.EAST;
            default -> BlockFace.NORTH;
        } : f.getOppositeFace();
        double t = 0.1875;
        return switch (side) {
            case NORTH -> box(x, y, z, 0, 0, 0, 1, 1, t);
            case SOUTH -> box(x, y, z, 0, 0, 1 - t, 1, 1, 1);
            case WEST -> box(x, y, z, 0, 0, 0, t, 1, 1);
            default -> box(x, y, z, 1 - t, 0, 0, 1, 1, 1);
        };
    }

    private static BoundingBox box(int x, int y, int z, double x1, double y1, double z1, double x2, double y2, double z2) {
        return new BoundingBox(x + x1, y + y1, z + z1, x + x2, y + y2, z + z2);
    }

    private static boolean empty(BoundingBox b) { return b.getWidthX() <= 0 || b.getHeight() <= 0 || b.getWidthZ() <= 0; }

    /** The collision boxes of the blocks a region touches (blocks reaching up from below it included). */
    List<BoundingBox> collisions(BoundingBox r) {
        List<BoundingBox> out = new ArrayList<>();
        for (int x = floor(r.getMinX()); x <= floor(r.getMaxX()); x++) {
            for (int z = floor(r.getMinZ()); z <= floor(r.getMaxZ()); z++) {
                for (int y = floor(r.getMinY()) - 1; y <= floor(r.getMaxY()); y++) {
                    BlockData d = data(x, y, z);
                    if (!d.getMaterial().isSolid()) continue;
                    BoundingBox b = shape(d, x, y, z);
                    if (!empty(b) && b.overlaps(r)) out.add(b);
                }
            }
        }
        return out;
    }

    /** The block at v; beyond the world's edge, 30 million blocks out, the edge's, so block loops stay short. */
    static int floor(double v) { return (int) Math.floor(Math.clamp(v, -3.0E7, 3.0E7)); }

    /** Sky light: full above the highest block that stops motion, none below. */
    int skyLight(int x, int y, int z) { return y > getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING) ? 15 : 0; }

    static boolean isWater(BlockData d) {
        return d.getMaterial() == Material.WATER || d instanceof Waterlogged w && w.isWaterlogged();
    }

    // ---- World ----

    @Override public UUID getUID() { return uid; }
    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMinHeight() { return minY; }
    @Override public int getMaxHeight() { return maxY; }
    @Override public int getLogicalHeight() { return environment == Environment.NETHER ? 128 : maxY - minY; }
    @Override public boolean hasCeiling() { return environment == Environment.NETHER; }
    /**
     * Always day in this stub, whatever the time, whereas the server's answer follows the world's
     * clock.
     */
    @Override public boolean isDayTime() { return true; }
    /**
     * Fixed at NORMAL in this stub; the server reports the difficulty set for the world.
     */
    @Override public Difficulty getDifficulty() { return Difficulty.NORMAL; }

    /** Every game rule the plugin reads is true in the game. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // Every boolean rule reads true in this stub and every other rule reads null, whereas the
        // server gives each rule's actual value, and some boolean rules, such as keepInventory,
        // are false by default.
        return (T) (rule.getType() == Boolean.class ? Boolean.TRUE : null);
    }

    @Override public Location getSpawnLocation() { return spawn.clone(); }

    /**
     * Every chunk counts as loaded in this stub, unlike the server, where chunks load and unload.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return true; }

    @Override
    public Chunk getChunkAt(int cx, int cz) {
        return chunks.computeIfAbsent(key(cx, cz), k -> new Chunk() {
            @Override public LoadLevel getLoadLevel() { return LoadLevel.ENTITY_TICKING; }

            @Override
            public ChunkSnapshot getChunkSnapshot(boolean maxY, boolean biome, boolean temperature) {
                Changes c = changes.get(k);
                // The three flags are ignored in this stub, and the snapshot only answers block
                // queries from the chunk's changed blocks over the generator.
                return new Snapshot(StandinWorld.this, cx, cz, c == null ? Map.of() : Map.copyOf(c.blocks));
            }
        });
    }

    /** A frozen copy of a chunk: its changed blocks, over the generator. */
    private record Snapshot(StandinWorld world, int getX, int getZ, Map<Integer, BlockData> blocks) implements ChunkSnapshot {
        @Override public Material getBlockType(int x, int y, int z) { return world.data(blocks, x, y, z).getMaterial(); }
        @Override public BlockData getBlockData(int x, int y, int z) { return world.data(blocks, x, y, z).clone(); }
    }

    /**
     * The future is already complete when it is returned in this stub, while the server may
     * complete it later, once the chunk has loaded.
     */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) { return CompletableFuture.completedFuture(getChunkAt(x, z)); }

    /**
     * Tickets are only recorded as strings in this stub and keep nothing loaded, whereas the
     * server keeps a chunk with a plugin ticket loaded.
     */
    @Override public boolean addPluginChunkTicket(int x, int z, Plugin p) { return tickets.add(x + "," + z + "," + p.getName()); }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin p) { return tickets.remove(x + "," + z + "," + p.getName()); }

    @Override public void removePluginChunkTickets(Plugin p) { tickets.removeIf(t -> t.endsWith("," + p.getName())); }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }
    @Override public Material getType(int x, int y, int z) { return data(x, y, z).getMaterial(); }

    @Override
    public FluidData getFluidData(int x, int y, int z) {
        BlockData d = data(x, y, z);
        boolean flowing = d instanceof Levelled l && l.getLevel() > 0;
        Fluid f = isWater(d) ? flowing ? Fluid.FLOWING_WATER : Fluid.WATER
                : d.getMaterial() == Material.LAVA ? flowing ? Fluid.FLOWING_LAVA : Fluid.LAVA : Fluid.EMPTY;
        return () -> f;
    }

    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap map) {
        Changes c = changes.get(key(x >> 4, z >> 4));
        for (int y = Math.max(top, c == null ? minY : c.top); y >= minY; y--) {
            BlockData d = data(x, y, z);
            Material m = d.getMaterial();
            boolean blocks = switch (map) {
                case MOTION_BLOCKING -> m.isSolid() || isWater(d) || m == Material.LAVA;
                case MOTION_BLOCKING_NO_LEAVES -> (m.isSolid() || isWater(d) || m == Material.LAVA) && !Tag.LEAVES.isTagged(m);
                case OCEAN_FLOOR -> m.isSolid();
                case WORLD_SURFACE -> !m.isAir();
            };
            if (blocks) return y;
        }
        return minY - 1;
    }

    /** Walks the blocks along the ray; the first whose shape it enters short of the ray's end point is the hit. */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids,
                                         boolean ignorePassable) {
        Vector s = start.toVector(), d = direction.clone().normalize();
        if (!Double.isFinite(d.getX()) || !Double.isFinite(d.getY()) || !Double.isFinite(d.getZ())) return null;
        Vector end = d.clone().multiply(maxDistance).add(s);
        double[] p = {s.getX(), s.getY(), s.getZ()}, v = {d.getX(), d.getY(), d.getZ()};
        int[] b = {floor(p[0]), floor(p[1]), floor(p[2])}, step = new int[3];
        double[] tMax = new double[3], tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = v[i] > 0 ? 1 : v[i] < 0 ? -1 : 0;
            tDelta[i] = v[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / v[i]);
            tMax[i] = v[i] == 0 ? Double.POSITIVE_INFINITY : (v[i] > 0 ? b[i] + 1 - p[i] : p[i] - b[i]) * tDelta[i];
        }
        for (double t = 0; t <= maxDistance; ) {
            BlockData data = data(b[0], b[1], b[2]);
            Material m = data.getMaterial();
            BoundingBox box = null;
            if (m == Material.WATER || m == Material.LAVA) {
                if (fluids == FluidCollisionMode.ALWAYS || fluids == FluidCollisionMode.SOURCE_ONLY
                        && ((Levelled) data).getLevel() == 0) box = box(b[0], b[1], b[2], 0, 0, 0, 1, 1, 1);
            } else if (m.isSolid()) {
                box = shape(data, b[0], b[1], b[2]);
            } else if (!ignorePassable && !m.isAir()) {
                box = box(b[0], b[1], b[2], 0, 0, 0, 1, 1, 1);
            }
            RayTraceResult hit = box == null || empty(box) ? null : box.rayTrace(s, d, maxDistance);
            if (hit != null && beforeEnd(box, hit.getHitBlockFace(), s, end)) {
                return new RayTraceResult(hit.getHitPosition(), getBlockAt(b[0], b[1], b[2]), hit.getHitBlockFace());
            }
            int i = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            t = tMax[i];
            tMax[i] += tDelta[i];
            b[i] += step[i];
        }
        return null;
    }

    /**
     * As the game clips the segment from s to e: the face crossed must lie at a fraction of it below 1 (a face the
     * ray only touches at its end point, like the floor under a target's feet, is no hit).
     */
    private static boolean beforeEnd(BoundingBox b, BlockFace f, Vector s, Vector e) {
        int i = f.getModX() != 0 ? 0 : f.getModY() != 0 ? 1 : 2;
        double[] from = {s.getX(), s.getY(), s.getZ()}, to = {e.getX(), e.getY(), e.getZ()};
        double[] face = f.getModX() + f.getModY() + f.getModZ() > 0 ? new double[]{b.getMaxX(), b.getMaxY(), b.getMaxZ()}
                : new double[]{b.getMinX(), b.getMinY(), b.getMinZ()};
        return to[i] == from[i] || (face[i] - from[i]) / (to[i] - from[i]) < 1;
    }

    /**
     * Sounds and particles do nothing in this stub; the server sends them to nearby players.
     */
    @Override public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {}
    @Override
    public void spawnParticle(Particle p, double x, double y, double z, int n, double dx, double dy, double dz, double e) {}

    @Override
    public <T> void spawnParticle(Particle p, double x, double y, double z, int n, double dx, double dy, double dz, double e,
                                  T data) {}

    // ---- entities ----

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (StandinEntity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Override public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        return entities.values().stream().filter(cls::isInstance).map(cls::cast).toList();
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        List<Entity> out = new ArrayList<>();
        for (StandinEntity e : entities.values()) if (e.getBoundingBox().overlaps(box)) out.add(e);
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        return getNearbyEntities(new BoundingBox(at.getX() - x, at.getY() - y, at.getZ() - z, at.getX() + x, at.getY() + y,
                at.getZ() + z));
    }

    @Override
    public <T extends Entity> T spawn(Location at, Class<T> cls, Consumer<? super T> function) {
        EntityType type = Arrays.stream(EntityType.values()).filter(t -> t.getEntityClass() == cls).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Cannot spawn an entity for " + cls.getName()));
        T entity = cls.cast(Kinds.create(this, at, type));
        if (function != null) function.accept(entity);
        add((StandinEntity) entity);
        return entity;
    }

    @Override
    public Entity spawnEntity(Location at, EntityType type) { return spawn(at, type.getEntityClass(), null); }

    @Override
    public Item dropItemNaturally(Location at, ItemStack item) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        Location l = at.clone().add(r.nextDouble(-0.25, 0.25), r.nextDouble(-0.25, 0.25), r.nextDouble(-0.25, 0.25));
        return spawn(l, Item.class, i -> {
            i.setItemStack(item);
            i.setPickupDelay(10);
            i.setVelocity(new Vector(r.nextDouble(-0.05, 0.05), 0.2, r.nextDouble(-0.05, 0.05)));
        });
    }

    void add(StandinEntity e) {
        entities.put(e.getUniqueId(), e);
        new EntityAddToWorldEvent(e, this).callEvent();
    }

    void drop(StandinEntity e) {
        if (entities.remove(e.getUniqueId()) != null) new EntityRemoveFromWorldEvent(e, this).callEvent();
    }

    void tick() {
        for (StandinEntity e : List.copyOf(entities.values())) if (!e.removed) e.tick();
    }

    /**
     * An explosion of the given power: EntityExplodeEvent with the breakable blocks within 3/4 of the power,
     * then those blocks go and the entities within twice the power are pushed and hurt.
     */
    void explode(Entity source, Entity causing, Location at, float power) {
        List<Block> blocks = new ArrayList<>();
        double r = power * 0.75;
        for (int x = floor(at.getX() - r); x <= floor(at.getX() + r); x++) {
            for (int y = floor(at.getY() - r); y <= floor(at.getY() + r); y++) {
                for (int z = floor(at.getZ() - r); z <= floor(at.getZ() + r); z++) {
                    Material m = getType(x, y, z);
                    double dx = x + 0.5 - at.getX(), dy = y + 0.5 - at.getY(), dz = z + 0.5 - at.getZ();
                    // In this stub, the blocks are picked from a sphere by hardness below 10,
                    // whereas the game casts rays from the centre and weighs each block's blast
                    // resistance.
                    if (dx * dx + dy * dy + dz * dz <= r * r && !m.isAir() && m.getHardness() >= 0 && m.getHardness() < 10) {
                        blocks.add(getBlockAt(x, y, z));
                    }
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(source, at.clone(), blocks, 1 / power);
        if (!event.callEvent()) return;
        for (Block b : event.blockList()) b.setType(Material.AIR);
        double reach = power * 2;
        DamageSource damage = DamageSource.builder(causing instanceof Player ? DamageType.PLAYER_EXPLOSION : DamageType.EXPLOSION)
                .withDirectEntity(source).withCausingEntity(causing).withDamageLocation(at.clone()).build();
        for (Entity e : getNearbyEntities(at, reach, reach, reach)) {
            Vector push = e.getLocation().toVector().subtract(at.toVector());
            double impact = 1 - push.length() / reach;
            if (e == source || impact <= 0) continue;
            if (push.lengthSquared() > 1e-8) e.setVelocity(e.getVelocity().add(push.normalize().multiply(impact)));
            // Damage in this stub falls off with distance alone, whereas the game also scales the
            // impact by how much of the entity the explosion can see.
            if (e instanceof Damageable d) d.damage((impact * impact + impact) / 2 * 7 * reach + 1, damage);
        }
    }

    @Override public String toString() { return "StandinWorld{" + name + "}"; }
}
