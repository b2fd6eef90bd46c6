/*
 * Brings a group of bots to a player's position after a random delay, as if they came through a
 * portal. The constructor sets a countdown; tick() runs it down, then holds chunk tickets on the
 * 3×3 chunks around the anchor until they are loaded. Once loaded it may build a Nether portal, or
 * only a floor in the End, and then teleports the bots one at a time with random gaps. finish()
 * releases the held tickets, and abort() also clears each bot's teleporting flag. The static
 * helpers for holding chunks, building portals and finding safe spots can also be called without
 * an instance.
 */
package dev.ixvador.bot.mobility;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotManager;
import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.Dimension;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.ChunkTickets;
import dev.ixvador.util.Face;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Timers and portal spawning for portal entrances.
 */
public final class PortalEntrance
{
    /**
     * Offsets (x, y) in the portal plane from the base block: a bottom row at y=-1 and a top row
     * at y=3 (x from -1 to 2), plus side columns at x=-1 and x=2. Together they ring the 2×3
     * opening at x 0..1, y 0..2.
     */
    private static final int[][] FRAME = {
            {-1,-1},{0,-1},{1,-1},{2,-1},
            {-1,0},{-1,1},{-1,2},
            {2,0},{2,1},{2,2},
            {-1,3},{0,3},{1,3},{2,3}};

    private final BotManager manager;
    private final UUID playerId;
    private final UUID worldId;
    private final Vec3 anchor;
    private final List<Bot> bots;
    /**
     * Ticks left before the portal stage starts.
     */
    private int timer;
    private boolean portalSpawned;
    /**
     * Stays null when no portal was built; arrive() then uses a random hidden spot instead of the
     * portal exit.
     */
    private Pos portalPos;
    private int nextDelay;
    /**
     * Index of the next bot to teleport.
     */
    private int index;
    private boolean finished;

    // Chunk tickets held around the anchor (3×3 chunks) until the entrance finishes,
    // plus the chunks whose async load has already been requested.
    private final java.util.Set<Long> tickets = new java.util.HashSet<>();
    /**
     * Each chunk is requested at most once, because the set is never cleared.
     */
    private final java.util.Set<Long> loading = new java.util.HashSet<>();
    private GameWorld ticketWorld;
    /**
     * Counts ticks spent waiting for chunks after the countdown ends.
     */
    private int loadWait;
    private static final int LOAD_WAIT_TICKS = 200;

    public PortalEntrance(BotManager manager, GamePlayer player, Vec3 anchor, List<Bot> bots)
    {
        this.manager = manager;
        this.playerId = player.uuid();
        this.worldId = player.world().id();
        this.anchor = anchor;
        // The list is copied, so later changes to the caller's list do not affect who arrives.
        this.bots = new ArrayList<>(bots);
        // Settings values are multiplied by 20, the game's ticks per second.
        int min = manager.plugin().settings().minNetherDelay.value() * 20;
        int max = manager.plugin().settings().maxNetherDelay.value() * 20;
        // The End uses a tenth of the delay: a 30 s minimum becomes 600 ticks, then 60.
        if (player.world().dimension() == Dimension.THE_END) { min /= 10; max /= 10; }
        // With min 600 and max 1200, nextInt(601) gives a timer from 600 to 1200 inclusive. If max
        // is not above min, min is used.
        timer = max > min ? min + ThreadLocalRandom.current().nextInt(max - min + 1) : min;
    }

    public UUID playerId() { return playerId; }
    public UUID worldId() { return worldId; }
    public boolean isFinished() { return finished; }

    public void tick()
    {
        GamePlayer player = Platform.server().player(playerId);
        // If the player left or changed world, the whole entrance is called off.
        if (player == null || !player.world().id().equals(worldId))
        {
            abort();
            return;
        }
        if (timer > 0) { timer--; return; }
        if (!portalSpawned)
        {
            // Wait until the area around the anchor is loaded; give up after LOAD_WAIT_TICKS.
            if (!holdArea(player.world()))
            {
                if (++loadWait > LOAD_WAIT_TICKS) abort();
                return;
            }
            // This is set even when the setting is off or no portal can be built, so the area is
            // loaded only once.
            portalSpawned = true;
            if (manager.plugin().settings().portalEntrance.on()) spawnPortal(player.world());
            // 6–32 ticks between teleports.
            nextDelay = 6 + ThreadLocalRandom.current().nextInt(27);
            return;
        }
        // An empty bot list finishes on the first tick after the portal stage.
        if (index >= bots.size()) { finish(); return; }
        if (nextDelay > 0) { nextDelay--; return; }
        arrive(bots.get(index++), player);
        // 6–32 ticks between teleports.
        nextDelay = 6 + ThreadLocalRandom.current().nextInt(27);
        // Finishes straight after the last teleport instead of waiting out one more delay.
        if (index >= bots.size()) finish();
    }

    public void cancel() { abort(); }

    private void abort()
    {
        // Every bot in the list has its flag cleared, including bots that already arrived.
        for (Bot b : bots) b.brain().setTeleporting(false);
        finish();
    }

    private void finish()
    {
        finished = true;
        // Tickets were acquired in ticketWorld, so they are released there. Clearing the set makes
        // a second call release nothing.
        dev.ixvador.util.ChunkTickets t = manager.plugin().chunkTickets();
        for (long k : tickets) t.release(ticketWorld, k);
        tickets.clear();
    }

    /** Holds the anchor's chunk and its 8 neighbours. Returns whether every chunk is loaded. */
    private boolean holdArea(GameWorld w)
    {
        // Remembers the world so that finish() releases tickets against the same world.
        ticketWorld = w;
        return holdArea(w, anchor.toPos(), manager.plugin().chunkTickets(), tickets, loading);
    }

    // Non-blocking: requests missing chunks asynchronously; callers keep polling until loaded.
    static boolean holdArea(GameWorld w, Pos c,
                            dev.ixvador.util.ChunkTickets t,
                            java.util.Set<Long> held, java.util.Set<Long> loading)
    {
        // Returns true only once all nine chunks are held.
        boolean all = true;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
        {
            // Shifting by 4 turns block coordinates into chunk coordinates and rounds down for
            // negatives: x=-1 gives chunk -1.
            int cx = (c.x() >> 4) + dx, cz = (c.z() >> 4) + dz;
            long k = dev.ixvador.util.ChunkTickets.key(cx, cz);
            if (!held.contains(k))
            {
                if (w.isChunkLoaded(cx, cz))
                {
                    // Only ticket chunks that are already loaded.
                    held.add(k);
                    t.acquire(w, k);
                }
                else
                {
                    all = false;
                    // loading.add is false for a chunk already requested, so each async load is
                    // started once while polling repeats.
                    if (loading.add(k)) w.loadChunkAsync(cx, cz);
                }
            }
        }
        return all;
    }

    private void arrive(Bot bot, GamePlayer player)
    {
        // A dead bot gets no teleport.
        if (!bot.isAlive()) return;
        GameWorld w = player.world();
        // Uses the portal exit when a portal was built, otherwise a random spot near the anchor.
        Pos spot = portalPos != null
                ? exitSpot(w, portalPos)
                : hiddenSpot(w, anchor.toPos());
        // With no safe spot, this bot is skipped and stops waiting to teleport.
        if (spot == null) { bot.brain().setTeleporting(false); return; }
        // Places the bot at the centre of the block, 0.1 above its floor, facing a random yaw.
        Place dest = new Place(w, spot.x() + 0.5, spot.y() + 0.1, spot.z() + 0.5,
                ThreadLocalRandom.current().nextFloat() * 360f, 0f);
        manager.teleportBot(bot, dest);
        bot.brain().setTeleporting(false);
        w.playSound(dest.pos(), portalPos != null ? Sounds.BLOCK_PORTAL_TRAVEL : Sounds.ENTITY_ENDERMAN_TELEPORT, SoundCategory.PLAYERS, 0.6f, 1f);
    }

    private void spawnPortal(GameWorld w)
    {
        // When no ring position qualifies, the portal goes 15 blocks in a random direction from
        // the anchor.
        portalPos = findPortalLocation(w);
        boolean end = w.dimension() == Dimension.THE_END;
        if (portalPos == null)
        {
            // Fallback: 15 blocks in a random direction from the anchor.
            portalPos = anchor.toPos().relative(Face.fromYaw(ThreadLocalRandom.current().nextFloat() * 360), 15);
        }
        // Building needs loaded chunks around the spot; without them, spawn no portal.
        if (!loadedAround(w, portalPos, 2)) { portalPos = null; return; }
        // In the End only a floor is made. A spot that already has blocking ground below keeps it
        // unchanged.
        if (end)
        {
            // No portal in the End: only make sure there is a 3×3 floor at y-1.
            if (!WorldUtil.blocksMotion(w, portalPos.below()))
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                {
                    var b = w.block(portalPos.offset(x, -1, z));
                    // Only non-solid blocks are replaced, so existing solid ground stays.
                    if (!b.type().is(BlockTrait.SOLID)) b.setType(Blocks.OBSIDIAN);
                }
            return;
        }
        buildNetherPortal(w, portalPos);
        // The new blocks change the terrain, so cached paths around the portal are invalidated.
        manager.plugin().pathService().invalidate(w, portalPos);
    }

    /** Builds an obsidian floor, clears the space and places a lit portal frame along the X axis. */
    public static void buildNetherPortal(GameWorld w, Pos pos)
    {
        // A 4×4 floor from -1 to 2 on x and z. Lava is replaced along with any non-solid block.
        for (int x = -1; x <= 2; x++) for (int z = -1; z <= 2; z++)
        {
            GameBlock floor = w.block(pos.offset(x, -1, z));
            if (!floor.type().is(BlockTrait.SOLID) || floor.type() == Blocks.LAVA)
                floor.setType(Blocks.OBSIDIAN);
        }
        // Empties the 4×4 area in the z=0 plane where the frame and opening go.
        for (int x = -1; x <= 2; x++) for (int y = 0; y <= 3; y++)
            w.block(pos.offset(x, y, 0)).setType(Blocks.AIR, false);
        for (int[] f : FRAME) w.block(pos.offset(f[0], f[1], 0)).setType(Blocks.OBSIDIAN, false);
        // The 2×3 interior becomes portal blocks facing along the X axis.
        for (int x = 0; x <= 1; x++) for (int y = 0; y <= 2; y++)
            w.block(pos.offset(x, y, 0)).setPortalX();
    }

    private Pos findPortalLocation(GameWorld w)
    {
        // Rings around the anchor, 30° steps, radius 30 down to 10.
        Vec3 pp = anchor;
        boolean nether = w.dimension() == Dimension.NETHER;
        boolean end = w.dimension() == Dimension.THE_END;
        // Rings at radii 30, 25, 20, 15 and 10, with 12 angles each, give up to 60 candidates.
        // Farther rings are tried first.
        for (int dist = 30; dist >= 10; dist -= 5)
        {
            for (int i = 0; i < 12; i++)
            {
                double a = Math.toRadians(i * 30.0);
                // The cast truncates toward zero rather than rounding down.
                int tx = (int) (pp.x() + Math.cos(a) * dist);
                int tz = (int) (pp.z() + Math.sin(a) * dist);
                // The y of 0 does not matter, because loadedAround only looks at x and z.
                if (!loadedAround(w, new Pos(tx, 0, tz), 2)) continue;
                Pos candidate = null;
                if (nether)
                {
                    // The band runs from max(5, y-20) up to min(120, y+40), exclusive at the top.
                    // For anchor y 64 that is 44 to 103. The scan takes the lowest solid non-lava
                    // block with two air blocks above it.
                    int start = Math.max(5, (int) pp.y() - 20), endY = Math.min(120, (int) pp.y() + 40);
                    for (int y = start; y < endY; y++)
                    {
                        Pos p = new Pos(tx, y, tz);
                        if (WorldUtil.blocksMotion(w, p) && !WorldUtil.isLava(w, p)
                                && WorldUtil.isAir(w, p.above()) && WorldUtil.isAir(w, p.above(2)))
                        {
                            candidate = p.above();
                            break;
                        }
                    }
                }
                else if (end)
                {
                    // Skip columns without ground above the bottom of the world.
                    int ty = WorldUtil.surfaceY(w, tx, tz);
                    // Rejects columns whose surface is at or near the bottom of the world.
                    if (ty > w.minHeight() + 1) candidate = new Pos(tx, ty, tz);
                }
                else
                {
                    // Outside the Nether and End, the surface height ignores leaves.
                    candidate = new Pos(tx, WorldUtil.surfaceYNoLeaves(w, tx, tz), tz);
                }
                if (candidate == null) continue;
                // Every dimension has this final check: solid, non-lava ground below, and no lava
                // at the spot.
                if (!WorldUtil.isLava(w, candidate.below()) && !WorldUtil.isLava(w, candidate)
                        && WorldUtil.blocksMotion(w, candidate.below()))
                    return candidate;
            }
        }
        // End fallback: a spot next to the anchor.
        return end ? new Pos((int) pp.x() + 5, (int) pp.y(), (int) pp.z() + 5) : null;
    }

    /** Tries fixed offsets beside the portal first, then scans out to radius 4. */
    static Pos exitSpot(GameWorld w, Pos base)
    {
        // First tries the cells in front of and behind the two portal columns, then the cells just
        // past each side of the frame.
        Pos[] preferred = {
                base.offset(0, 0, 1), base.offset(1, 0, 1),
                base.offset(0, 0, -1), base.offset(1, 0, -1),
                base.offset(-2, 0, 0), base.offset(3, 0, 0)};
        for (Pos c : preferred)
            if (isSafeSpot(w, c)) return c;
        // Then scans squares of growing radius up to 4, with dx and dz in ascending order, and
        // returns the first safe cell.
        for (int r = 1; r <= 4; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
        {
            Pos c = base.offset(dx, 0, dz);
            if (isSafeSpot(w, c)) return c;
        }
        return null;
    }

    /** Random safe spot near the anchor. In the Nether it scans down through a height band
     *  around the anchor; elsewhere it uses the surface. */
    private static Pos hiddenSpot(GameWorld w, Pos center)
    {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < 30; i++)
        {
            // nextInt(50) - 25 gives offsets from -25 to 24 on each axis. There are 30 tries in
            // all.
            int x = center.x() + r.nextInt(50) - 25;
            int z = center.z() + r.nextInt(50) - 25;
            if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;
            if (w.dimension() == Dimension.NETHER)
            {
                // In the Nether, scans downward from min(maxHeight-3, y+24) to max(minHeight+2,
                // y-24) and takes the highest safe cell.
                for (int y = Math.min(w.maxHeight() - 3, center.y() + 24);
                     y >= Math.max(w.minHeight() + 2, center.y() - 24); y--)
                {
                    Pos c = new Pos(x, y, z);
                    if (isSafeSpot(w, c)) return c;
                }
            }
            else
            {
                Pos c = new Pos(x, WorldUtil.surfaceY(w, x, z), z);
                if (isSafeSpot(w, c)) return c;
            }
        }
        // After 30 misses, falls back to the centre itself if it is loaded and safe.
        return WorldUtil.isLoaded(w, center) && isSafeSpot(w, center) ? center : null;
    }

    static boolean isSafeSpot(GameWorld w, Pos c)
    {
        // Besides safe footing, the spot must not be inside a Nether portal.
        if (!loadedAround(w, c, 1) || !WorldUtil.isSafeStand(w, c)) return false;
        // Besides safe footing, the spot must not put the bot's feet or head in a portal block.
        BlockType feet = w.block(c).type(), head = w.block(c.above()).type();
        if (feet == Blocks.NETHER_PORTAL || head == Blocks.NETHER_PORTAL) return false;
        int open = WorldUtil.countOpenSides(w, c);
        // The Nether needs at least two open sides, and other dimensions need one.
        return w.dimension() == Dimension.NETHER ? open >= 2 : open >= 1;
    }

    private static boolean loadedAround(GameWorld w, Pos c, int r)
    {
        // Covers every chunk touched by the square of radius r. For x=15 and r=2 that is blocks 13
        // to 17, so chunks 0 and 1.
        for (int cx = (c.x() - r) >> 4; cx <= (c.x() + r) >> 4; cx++)
            for (int cz = (c.z() - r) >> 4; cz <= (c.z() + r) >> 4; cz++)
                if (!w.isChunkLoaded(cx, cz)) return false;
        return true;
    }
}
