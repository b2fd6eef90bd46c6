package dev.ixvador.host;

import dev.ixvador.bot.Bot;
import dev.ixvador.util.Pos;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Per-bot path marker drawing: update and clear. */
public interface PathDebug {

    /**
     * Update path markers for one bot.
     *
     * @param toMine      blocks the bot plans to mine
     * @param toPlace     blocks the bot plans to place
     */
    void update(Bot bot, List<Pos> path, int pathIdx,
                Set<Pos> toMine, Set<Pos> toPlace);

    /** Clear markers for a single bot. */
    void clear(UUID botId);

    /** Clear markers for all bots. */
    void clearAll();

    /**
     * Tick the renderer.
     *
     * @param tick    server tick
     * @param enabled path debugging is switched on
     */
    void tick(int tick, boolean enabled);
}
