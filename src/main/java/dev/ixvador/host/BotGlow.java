package dev.ixvador.host;

import dev.ixvador.bot.Bot;

import java.util.Collection;

/** Per-bot glowing outlines. */
public interface BotGlow {

    /**
     * Pairs with remove for a single bot. cleanup drops every bot's glow at once.
     */
    void apply(Bot bot);

    void remove(Bot bot);

    /** Re-apply to every given bot. */
    void applyAll(Collection<Bot> bots);

    /** Remove every bot's glow. */
    void cleanup();
}
