/*
 * Gives each bot's body a glowing outline in its role's colour. The body's UUID goes into one of
 * two teams on the main scoreboard; the team is created on first use, and its colour is set from
 * the settings on every apply. remove turns the glow off and takes the entry out of both teams.
 * cleanup turns off glow for every loaded entity listed in those teams, then unregisters the
 * teams.
 */
package dev.ixvador.fidelity;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotGroup;
import dev.ixvador.bot.Modes;
import dev.ixvador.config.Settings;
import dev.ixvador.host.BotGlow;
import dev.ixvador.paper.PaperEntities;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Bots glow in their role's colour: the outline takes the colour of the main scoreboard team that
 * holds the body's UUID, one team per role.
 */
public final class GlowService implements BotGlow {
    /**
     * apply, remove and cleanup find the teams only by these names.
     */
    private static final String HUNTERS = "ixvador_hunters";
    private static final String ESCAPERS = "ixvador_escapers";

    private final Settings settings;

    public GlowService(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void apply(Bot bot) {
        Entity body = body(bot);
        if (body == null) return;
        // A bot without a group hunts.
        BotGroup group = bot.group();
        // A bot with a null group counts as a hunter.
        boolean escaper = group != null && group.role() == Modes.BotRole.ESCAPE;
        // A role whose glow is off loses it, so applyAll also takes a switched-off glow away.
        if (!(escaper ? settings.glowEscapers : settings.glowHunters).on()) {
            remove(bot);
            return;
        }
        String name = escaper ? ESCAPERS : HUNTERS;
        // The team is looked up on each call, so a team that cleanup unregistered is registered
        // again the next time a bot glows.
        Team team = board().getTeam(name);
        if (team == null) team = board().registerNewTeam(name);
        // The colour is reset on every apply, so a changed colour setting shows up on the next
        // applyAll.
        team.color((escaper ? settings.glowEscapersColor : settings.glowHuntersColor).get().color());
        // A scoreboard entry belongs to only one team at a time, so adding it here moves a bot
        // whose role changed out of its old team.
        team.addEntry(body.getUniqueId().toString());
        body.setGlowing(true);
    }

    @Override
    public void remove(Bot bot) {
        Entity body = body(bot);
        if (body == null) return;
        body.setGlowing(false);
        // The entry is taken out of both teams, because the bot's role may have changed since it
        // was applied.
        for (String name : List.of(HUNTERS, ESCAPERS)) {
            Team team = board().getTeam(name);
            if (team != null) team.removeEntry(body.getUniqueId().toString());
        }
    }

    @Override
    public void applyAll(Collection<Bot> bots) {
        for (Bot bot : bots) apply(bot);
    }

    @Override
    public void cleanup() {
        for (String name : List.of(HUNTERS, ESCAPERS)) {
            Team team = board().getTeam(name);
            if (team == null) continue;
            for (String entry : team.getEntries()) {
                // Only loaded entities are found; entries whose body is null are skipped.
                Entity body = Bukkit.getEntity(UUID.fromString(entry));
                if (body != null) body.setGlowing(false);
            }
            // The team is unregistered only after its entries have been read for un-glowing.
            team.unregister();
        }
    }

    private static Entity body(Bot bot) {
        return PaperEntities.bukkit(bot.entity());
    }

    private static Scoreboard board() {
        return Bukkit.getScoreboardManager().getMainScoreboard();
    }
}
