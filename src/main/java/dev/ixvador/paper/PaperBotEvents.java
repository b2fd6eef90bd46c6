/*
 * Sends bot lifecycle events out to Bukkit listeners. Death and player kills go through BotEvents
 * helpers, while the two damage events are built and called here so that listeners can cancel them
 * or change the damage.
 */
package dev.ixvador.paper;

import dev.ixvador.api.BotEvents;
import dev.ixvador.bot.Bot;
import dev.ixvador.host.BotEventSink;
import dev.ixvador.platform.DamageInfo;
import dev.ixvador.platform.GamePlayer;

import java.util.OptionalDouble;

import org.bukkit.Bukkit;

/**
 * Fires the addon's {@link BotEvents} over Bukkit when a bot dies, is killed by a
 * player, is damaged by a player or takes fall damage.
 */
public final class PaperBotEvents implements BotEventSink {

    @Override
    public void botDied(Bot bot, DamageInfo source) {
        BotEvents.fireDeath(bot, source);
    }

    @Override
    public void botKilledByPlayer(Bot bot, GamePlayer player) {
        BotEvents.fireKilledByPlayer(bot, player);
    }

    @Override
    public OptionalDouble botDamagedByPlayer(Bot bot, GamePlayer player, double damage) {
        // The attacker is unwrapped to its Bukkit player, since the API event carries Bukkit
        // types.
        BotEvents.BotDamageByPlayerEvent api = new BotEvents.BotDamageByPlayerEvent(
                bot, PaperEntities.bukkit(player), damage);
        Bukkit.getPluginManager().callEvent(api);
        // Empty when cancelled; otherwise it holds the damage as listeners left it, so a listener
        // that sets 2.0 on a 5.0 hit yields 2.0.
        return api.isCancelled() ? OptionalDouble.empty() : OptionalDouble.of(api.getDamage());
    }

    @Override
    public boolean botFallDamage(Bot bot, double damage) {
        BotEvents.BotFallDamageEvent api = new BotEvents.BotFallDamageEvent(bot, damage);
        Bukkit.getPluginManager().callEvent(api);
        // True means the fall damage should go ahead.
        return !api.isCancelled();
    }
}
