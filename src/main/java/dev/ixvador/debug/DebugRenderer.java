package dev.ixvador.debug;

import dev.ixvador.bot.Bot;
import dev.ixvador.host.PathDebug;
import dev.ixvador.paper.PaperWorld;
import dev.ixvador.util.Pos;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Draws each bot's remaining path, and the blocks it means to mine and to place, as dust seen by
 * the operators in the bot's world.
 */
public final class DebugRenderer implements PathDebug {
    private static final Particle.DustOptions PATH = new Particle.DustOptions(Color.fromRGB(0x55FF55), 1.0f);
    private static final Particle.DustOptions MINE = new Particle.DustOptions(Color.fromRGB(0xFF5555), 1.5f);
    private static final Particle.DustOptions PLACE = new Particle.DustOptions(Color.fromRGB(0x5555FF), 1.5f);
    /** Drawn every this many ticks. */
    private static final int INTERVAL = 5;

    /** The navigator's latest path of a bot; drawn from index on. */
    private record Snapshot(World world, List<Pos> path, int index, Set<Pos> toMine, Set<Pos> toPlace) { }

    private final Map<UUID, Snapshot> snapshots = new HashMap<>();

    @Override
    public void update(Bot bot, List<Pos> path, int pathIdx, Set<Pos> toMine, Set<Pos> toPlace) {
        World world = PaperWorld.bukkit(bot.world());
        if (world == null) return;
        snapshots.put(bot.id(), new Snapshot(world, path, pathIdx, toMine, toPlace));
    }

    @Override
    public void clear(UUID botId) {
        snapshots.remove(botId);
    }

    @Override
    public void clearAll() {
        snapshots.clear();
    }

    @Override
    public void tick(int tick, boolean enabled) {
        if (!enabled || tick % INTERVAL != 0) return;
        for (Snapshot s : snapshots.values()) {
            List<Player> viewers = s.world().getPlayers().stream().filter(p -> p.hasPermission("ixvador.admin")).toList();
            if (viewers.isEmpty()) continue;
            // Path nodes are feet blocks, drawn low; mine and place cells at their centre.
            draw(viewers, s.path().subList(Math.min(s.index(), s.path().size()), s.path().size()), 0.2, PATH);
            draw(viewers, s.toMine(), 0.5, MINE);
            draw(viewers, s.toPlace(), 0.5, PLACE);
        }
    }

    private static void draw(List<Player> viewers, Collection<Pos> cells, double dy, Particle.DustOptions dust) {
        for (Pos c : cells) {
            for (Player p : viewers) p.spawnParticle(Particle.DUST, c.x() + 0.5, c.y() + dy, c.z() + 0.5, 1, dust);
        }
    }
}
