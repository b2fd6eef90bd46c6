package dev.ixvador.host;

import dev.ixvador.bot.Bot;
import dev.ixvador.platform.DamageInfo;

import net.kyori.adventure.text.Component;

/**
 * Builds the death message of a bot.
 */
public interface DeathMessageSource {

    /**
     * Built from the bot and the damage that killed it.
     */
    Component build(Bot bot, DamageInfo damage);
}
