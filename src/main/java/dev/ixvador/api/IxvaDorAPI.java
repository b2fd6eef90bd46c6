/*
 * Gives other plugins static, read-only access to bots. Each query takes the plugin singleton and
 * hands off to its core's bot manager; Bukkit entities pass through PaperEntities.of before the
 * lookup.
 */
package dev.ixvador.api;

import dev.ixvador.IxvaDorPlugin;
import dev.ixvador.bot.Bot;
import dev.ixvador.paper.PaperEntities;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Entity;

/** Cross-plugin entry point for querying bots. */
public final class IxvaDorAPI {
    private IxvaDorAPI() {}

    /**
     * The instance is looked up on every call instead of being kept in a field, so each query uses
     * whatever IxvaDorPlugin.instance() returns at that moment.
     */
    private static IxvaDorPlugin plugin() { return IxvaDorPlugin.instance(); }

    public static Collection<Bot> getBots() {
        return plugin().core().botManager().allBots();
    }

    public static Bot getBot(UUID botId) {
        return plugin().core().botManager().bot(botId);
    }

    public static Bot getBot(String name) {
        return plugin().core().botManager().bot(name);
    }

    public static Bot getBot(Entity entity) {
        return plugin().core().botManager().byEntity(PaperEntities.of(entity));
    }

    public static boolean isBot(Entity entity) {
        return plugin().core().botManager().isBotEntity(PaperEntities.of(entity));
    }
}
