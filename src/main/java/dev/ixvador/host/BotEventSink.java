package dev.ixvador.host;

import dev.ixvador.bot.Bot;
import dev.ixvador.platform.DamageInfo;
import dev.ixvador.platform.GamePlayer;

import java.util.OptionalDouble;

/** What a platform hears about its bots. */
public interface BotEventSink {

    /** A bot died. */
    void botDied(Bot bot, DamageInfo damage);

    /** A bot died and a real player was the killer. */
    void botKilledByPlayer(Bot bot, GamePlayer killer);

    /** A player hit a bot. */
    OptionalDouble botDamagedByPlayer(Bot bot, GamePlayer player, double damage);

    /** A bot is about to take fall damage. */
    boolean botFallDamage(Bot bot, double damage);
}
