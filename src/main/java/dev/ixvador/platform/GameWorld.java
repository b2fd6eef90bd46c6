package dev.ixvador.platform;

import dev.ixvador.util.Box;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;

import java.util.List;
import java.util.UUID;

/**
 * A loaded game world: its terrain, the entities in it, effects, spawning and chunk tickets.
 */
public interface GameWorld {
    UUID id();

    String name();

    Dimension dimension();

    /** The lowest block Y. */
    int minHeight();

    /** The highest block Y. */
    int maxHeight();

    int logicalHeight();

    boolean hasCeiling();

    boolean isDayTime();

    boolean isChunkLoaded(int chunkX, int chunkZ);

    /** The world's spawn point. */
    Vec3 spawnPosition();

    /** A chunk's load level, for chunk-info commands. */
    String chunkLoadLevel(int chunkX, int chunkZ);

    /** A snapshot of a chunk's terrain. */
    BlockSnapshot chunkSnapshot(int chunkX, int chunkZ);

    // terrain ------------------------------------------------------------------------------------

    GameBlock block(int x, int y, int z);

    /**
     * Shorthand for the coordinate form; a null pos throws, since its fields are read directly.
     */
    default GameBlock block(Pos pos) {
        return block(pos.x(), pos.y(), pos.z());
    }

    BlockType type(int x, int y, int z);

    /**
     * Shorthand for the coordinate form; a null pos throws, since its fields are read directly.
     */
    default BlockType type(Pos pos) {
        return type(pos.x(), pos.y(), pos.z());
    }

    /** The fluid at a position. */
    Fluid fluid(int x, int y, int z);

    /** The highest block Y at a column, leaves optionally ignored. */
    int highestY(int x, int z, boolean noLeaves);

    // effects ------------------------------------------------------------------------------------

    RayHit rayTraceBlocks(Vec3 start, Vec3 direction, double maxDistance,
            boolean includeFluids, boolean ignorePassableBlocks);

    /**
     * Volume and pitch are passed through unchanged.
     */
    void playSound(Vec3 at, GameSound sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, Vec3 at, int count,
            double offsetX, double offsetY, double offsetZ, double speed);

    void spawnBlockParticle(Vec3 at, int count, double offsetX, double offsetY, double offsetZ,
            double speed, GameBlock what);

    void spawnItemParticle(Vec3 at, int count, double offsetX, double offsetY, double offsetZ,
            double speed, GameItem what);

    // read back -----------------------------------------------------------------------------------

    /** A game-rule value; may be null. */
    Boolean gameRule(GameRule rule);

    Difficulty difficulty();

    List<? extends GamePlayer> players();

    List<GameEntity> entities();

    /**
     * Only entities that fall inside the box are returned.
     */
    List<GameEntity> nearbyEntities(Box box);

    /**
     * Each radius applies on its own axis, so the search area can be stretched differently along
     * X, Y and Z.
     */
    List<GameEntity> nearbyEntities(Vec3 center, double radiusX, double radiusY, double radiusZ);

    /**
     * Returns the dropped entity, so the caller can adjust it afterwards.
     */
    GameItemEntity dropItemNaturally(Vec3 at, GameItem item);

    // spawning -----------------------------------------------------------------------------------

    /** A bot body spawned into the world. */
    BotBody spawnBotBody(Place at, BodySpec spec);

    GameBoat spawnBoat(Place at);

    /** Armed TNT (fuse in ticks) against an optional source. */
    GameEntity spawnTnt(Vec3 at, int fuseTicks, GameEntity source);

    /** A firework projectile, shot by a shooter when given. */
    GameProjectile spawnFirework(Vec3 at, GameItem item, GameLiving shooter, Vec3 velocity);

    /** Keeps a chunk loaded until its ticket is removed. */
    void addChunkTicket(int chunkX, int chunkZ);

    /**
     * Loads the chunk without taking a ticket. Use addChunkTicket to keep the chunk loaded.
     */
    void loadChunkAsync(int chunkX, int chunkZ);

    /**
     * Releases the ticket that addChunkTicket placed on this chunk.
     */
    void removeChunkTicket(int chunkX, int chunkZ);

    /**
     * Releases every chunk ticket held on this world at once.
     */
    void removeAllChunkTickets();
}
