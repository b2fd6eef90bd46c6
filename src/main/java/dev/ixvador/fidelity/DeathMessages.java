package dev.ixvador.fidelity;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotManager;
import dev.ixvador.host.DeathMessageSource;
import dev.ixvador.paper.PaperDamageInfo;
import dev.ixvador.paper.PaperEntities;
import dev.ixvador.platform.DamageInfo;

import net.kyori.adventure.text.Component;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/** A bot's death message as the game words it: its "death.attack.*" translations. */
public final class DeathMessages implements DeathMessageSource {
    private final BotManager bots;

    public DeathMessages(BotManager bots) {
        this.bots = bots;
    }

    @Override
    public Component build(Bot bot, DamageInfo damage) {
        DamageSource source = PaperDamageInfo.bukkit(damage);
        String key = "death.attack." + source.getDamageType().getTranslationKey();
        Component victim = Component.text(bot.visualName());
        // As in the game: damage an entity dealt names it; other damage names the player who last
        // hurt the bot, with the ".player" variant of the key.
        Entity killer = source.getCausingEntity() != null ? source.getCausingEntity() : source.getDirectEntity();
        if (killer != null) return Component.translatable(key, victim, name(killer));
        LivingEntity body = PaperEntities.bukkit(bot.entity());
        Entity credit = body == null ? null : body.getKiller();
        return credit == null ? Component.translatable(key, victim)
                : Component.translatable(key + ".player", victim, name(credit));
    }

    /** A bot by its visual name, anything else by its own name. */
    private Component name(Entity entity) {
        Bot bot = bots.byEntity(PaperEntities.of(entity));
        return bot != null ? Component.text(bot.visualName()) : entity.name();
    }
}
