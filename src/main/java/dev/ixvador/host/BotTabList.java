package dev.ixvador.host;

import dev.ixvador.bot.Bot;
import dev.ixvador.platform.GamePlayer;

/** The bots' tab list entries. */
public interface BotTabList {

    /** Add a bot's entry. */
    void add(Bot bot);

    /** Drop a bot's entry. */
    void remove(Bot bot);

    /** Refresh a bot's entry. */
    void refresh(Bot bot);

    /** Send every bot's entry to a player. */
    void sendAll(GamePlayer player);

    /** Resend the entries. */
    void resync();

    /** Advance the tab list by one tick. */
    void tick(int tickCount);

    /** Drop all state. */
    void clear();
}
