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
     * @param avoidPositions      nodes the bot avoids
     * @param replanHighlight     positions drawn highlighted
     */
    void update(Bot bot, List<Pos> path, int pathIdx,
                Set<Pos> avoidPositions, Set<Pos> replanHighlight);

    /** Clear markers for a single bot. */
    void clear(UUID botId);

    /** Clear markers for all bots. */
    void clearAll();

    /**
     * Tick the renderer.
     *
     * @param tickCount          plugin tick counter
     * @param anyEnabledThisTick at least one recipient has path-rendering on this tick
     */
    void tick(int tickCount, boolean anyEnabledThisTick);
}
