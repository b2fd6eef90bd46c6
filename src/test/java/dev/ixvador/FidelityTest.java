package dev.ixvador;

import dev.ixvador.api.BotEvents;
import dev.ixvador.standin.StandinPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Mannequin;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Glow by role, the bots' tab entries, death messages and bot events, path and aim diagnostics. */
class FidelityTest extends PluginTest {

    /** Creates bots as the player and waits for them; the first body. */
    Mannequin create(StandinPlayer by, String args, int total) {
        // The command's reply is not read here; success is judged only by the body count reached
        // on the next line.
        as(by, "manhunt create " + args);
        // Polls for up to 1500 ticks until exactly total mannequins exist, so the count includes
        // any bodies already in the world.
        tickUntil(() -> server.world().getEntitiesByClass(Mannequin.class).size() == total, 1500, total + " bots");
        // Returns whatever body the entity collection yields first, so with several bots the
        // choice is not tied to a name.
        return server.world().getEntitiesByClass(Mannequin.class).iterator().next();
    }

    long dust(StandinPlayer p) {
        // Adds up the counts of every particle key starting with DUST that the player has
        // received, ignoring all other particle kinds.
        return p.particles().entrySet().stream().filter(e -> e.getKey().startsWith("DUST")).mapToLong(Map.Entry::getValue).sum();
    }

    @Test
    void botsGlowInTheirRolesColourWhileItIsOn() {
        StandinPlayer alex = server.join("Alex", true);
        Mannequin bot = create(alex, "Hunter 1", 1);
        String id = bot.getUniqueId().toString();
        assertFalse(bot.isGlowing());
        assertTrue(text(as(alex, "manhunt settings glowhunters true")).contains("glowhunters set to true."));
        // Team entries are entity UUID strings rather than names, which is why id holds the bot's
        // UUID.
        Team hunters = server.getScoreboardManager().getMainScoreboard().getTeam("ixvador_hunters");
        assertTrue(bot.isGlowing() && hunters.getEntries().contains(id));
        assertEquals(NamedTextColor.RED, hunters.color());
        as(alex, "manhunt settings glowhunterscolor gold");
        assertEquals(NamedTextColor.GOLD, hunters.color());
        as(alex, "manhunt settings glowhunters false");
        // Switching off both ends the glow and removes the bot's UUID from the team.
        assertFalse(bot.isGlowing() || hunters.getEntries().contains(id));

        // An escaper glows only with the escapers' switch, in their colour.
        as(alex, "manhunt settings glowhunters true");
        as(alex, "manhunt group Hunter role escape");
        // The hunters' switch is back on here, so losing the glow and the team entry follows from
        // the role change alone.
        assertFalse(bot.isGlowing() || hunters.getEntries().contains(id));
        as(alex, "manhunt settings glowescapers true");
        Team escapers = server.getScoreboardManager().getMainScoreboard().getTeam("ixvador_escapers");
        assertTrue(bot.isGlowing() && escapers.getEntries().contains(id));
        // Aqua is the escapers' colour when no colour command has been given.
        assertEquals(NamedTextColor.AQUA, escapers.color());
    }

    @Test
    void onlinePlayersSeeTheBotsInTheTabListWhileItIsOn() {
        StandinPlayer alex = server.join("Alex", true);
        create(alex, "Hunter 2", 2);
        // Two ticks let the tab entries reach the player after the bodies appear.
        ticks(2);
        // Each bot is listed under its group name, Hunter, while commands address single bots as
        // Hunter1 and Hunter2.
        assertEquals(List.of("Alex", "Hunter", "Hunter"), alex.tabList());
        as(alex, "manhunt settings tablist false");
        assertEquals(List.of("Alex"), alex.tabList());
        as(alex, "manhunt settings tablist true");
        assertEquals(List.of("Alex", "Hunter", "Hunter"), alex.tabList());
        as(alex, "manhunt remove Hunter1");
        assertEquals(List.of("Alex", "Hunter"), alex.tabList());
    }

    @Test
    void aPlayersHitsFireTheBotEventsAndTheKillIsAnnounced() {
        StandinPlayer alex = server.join("Alex", true);
        Mannequin bot = create(alex, "Hunter 1 easy", 1);
        as(alex, "manhunt start");
        List<Event> heard = new ArrayList<>();
        // A one-element array lets the anonymous listener read values the test sets later; a
        // negative value cancels the hit, any other replaces its damage.
        double[] damage = {7};
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void hit(BotEvents.BotDamageByPlayerEvent e) {
                heard.add(e);
                if (damage[0] < 0) e.setCancelled(true);
                else e.setDamage(damage[0]);
            }

            @EventHandler
            void died(BotEvents.BotDeathEvent e) { heard.add(e); }

            @EventHandler
            void killed(BotEvents.BotKilledByPlayerEvent e) { heard.add(e); }
        }, plugin);

        alex.attack(bot);
        // Full health 20 minus the listener's 7 leaves 13, showing the listener's value replaced
        // the hit's own damage.
        assertEquals(13, bot.getHealth(), 1e-9, "the listener's damage");
        var hit = (BotEvents.BotDamageByPlayerEvent) heard.getFirst();
        assertTrue(hit.getPlayer() == alex && hit.getBot().name().equals("Hunter1"));
        // Eleven ticks pass between hits so each later hit is judged apart from the previous one.
        ticks(11);
        damage[0] = -1;
        double before = bot.getHealth();
        alex.attack(bot);
        assertEquals(before, bot.getHealth(), "a cancelled hit");
        ticks(11);
        // Fifty is more than the 13 health left, so this hit kills.
        damage[0] = 50;
        int from = alex.received().size();
        alex.attack(bot);
        assertTrue(bot.isDead());
        // Only messages after from are searched; the death line names the group, Hunter, not the
        // bot, Hunter1.
        assertTrue(alex.received().subList(from, alex.received().size()).contains("Hunter was slain by Alex"));
        // The listener records all three damage events, the cancelled one included, at indices 0
        // to 2, so index 3 is the death and index 4 the kill, which fires after it.
        assertTrue(heard.get(3) instanceof BotEvents.BotDeathEvent d && d.getBot().name().equals("Hunter1"));
        assertTrue(heard.get(4) instanceof BotEvents.BotKilledByPlayerEvent k && k.getKiller() == alex);
    }

    @Test
    void pathDebugDrawsThePathsForOperatorsOnly() {
        StandinPlayer alex = server.join("Alex", true), bob = server.join("Bob", false);
        // The bot starts 20 blocks away so that once the hunt starts it has a path toward Alex to
        // draw.
        create(alex, "Hunter 1 at 20 64 0", 1);
        as(alex, "manhunt settings pathdebug true");
        as(alex, "manhunt start");
        tickUntil(() -> dust(alex) > 0, 200, "path particles");
        // Bob joined with the flag false and receives no dust while Alex does.
        assertEquals(0, dust(bob));
        as(alex, "manhunt settings pathdebug false");
        dust(alex);
        ticks(20);
        assertEquals(0, dust(alex));
    }

    @Test
    void aimDiagnosticsLogWhereABotsArrowLands() {
        List<String> log = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger logger = plugin.getLogger();
        // FINE lets the aim messages past the logger's own level; a new Handler accepts every
        // level by default.
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        try {
            StandinPlayer alex = server.join("Alex", true);
            create(alex, "Hunter 1 at 15 64 0", 1);
            as(alex, "manhunt start");
            ticks(5);
            // The test command starts a burst of bow shots from the bot at Alex.
            String out = text(as(alex, "manhunt test bow-burst"));
            assertTrue(out.contains("Started bow-burst."), out);
            // The whole message must match, either a hit on Alex or a miss with a distance in
            // blocks; the captured log is shown if the wait fails.
            tickUntil(() -> log.stream().anyMatch(s -> s.matches("Hunter1 (hit Alex|missed Alex by .* blocks)")), 200,
                    "a logged shot: " + log);
        } finally {
            logger.removeHandler(handler);
            // A null level makes the plugin logger inherit its parent's level again, so later
            // tests run without this capture.
            logger.setLevel(null);
        }
    }
}
