package dev.ixvador.bot.world;

import dev.ixvador.pathfinding.PathService;
import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GameServer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.SoundGroup;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Turns temporary blocks back into air after a number of ticks, as long as the
 * block is still of the placed type. Checked on a fixed stride of 10 ticks
 * rather than every tick.
 */
public final class TemporaryBlocks {

    private final GameServer server;
    private final Supplier<PathService> paths;
    private record Key(UUID world, Pos pos) {}
    private record Entry(BlockType material, long expiresAt) {}
    /**
     * Keyed by world and position, so adding the same spot again replaces the material and expiry
     * but keeps its place in insertion order.
     */
    private final Map<Key, Entry> entries = new LinkedHashMap<>();

    public TemporaryBlocks(GameServer server, Supplier<PathService> paths) {
        this.server = server;
        this.paths = paths;
    }

    /** Remember a placed block so it can be removed after {@code ticks} ticks. */
    public void add(GameWorld w, Pos p, BlockType material, int ticks) {
        // Added at tick 1000 for 45 ticks, an entry expires at 1045 and is reverted at the next
        // check, tick 1050.
        entries.put(new Key(w.id(), p), new Entry(material, (long) server.currentTick() + ticks));
    }

    public void remove(GameWorld w, Pos p) {
        entries.remove(new Key(w.id(), p));
    }

    public void tick() {
        long now = server.currentTick();
        if (entries.isEmpty() || now % 10 != 0) return;
        Iterator<Map.Entry<Key, Entry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Entry> e = it.next();
            if (now < e.getValue().expiresAt()) continue;
            // A world that no longer resolves drops the entry, because revert() ignores a null
            // world.
            GameWorld w = server.world(e.getKey().world());
            // Unloaded chunks keep their entries and revert once loaded again.
            if (w != null && !WorldUtil.isLoaded(w, e.getKey().pos())) continue;
            // Removed before revert(), so the entry is gone whether or not the block still
            // matches.
            it.remove();
            revert(w, e.getKey().pos(), e.getValue().material(), true);
        }
    }

    /** Remove every remaining temporary block immediately, without sound. */
    public void revertAll() {
        // Entries in unloaded chunks are included, and the map is emptied afterwards.
        for (Map.Entry<Key, Entry> e : entries.entrySet()) {
            revert(server.world(e.getKey().world()), e.getKey().pos(),
                    e.getValue().material(), false);
        }
        entries.clear();
    }

    private void revert(GameWorld w, Pos p, BlockType material, boolean sound) {
        if (w == null) return;
        GameBlock b = w.block(p);
        // A block changed since placement is left alone.
        if (b.type() != material) return;
        // The sound group is read before the block turns to air, which would report air's sounds.
        SoundGroup sounds = b.soundGroup();
        b.setType(Blocks.AIR);
        if (sound && material.is(BlockTrait.SOLID))
            w.playSound(Vec3.center(p), sounds.breakSound(), SoundCategory.BLOCKS, 0.8f, 1.0f);
        // Invalidate cached paths around the block that was just removed.
        PathService ps = paths.get();
        if (ps != null) ps.invalidate(w, p);
    }
}
