/*
 * Checks the plugin's life around matches: files written on a fresh start, bots saved and removed
 * on stop, a failed save written by a later one, the Portuguese-keyed legacy config migrated and
 * older config versions upgraded, state kept across a restart, and the public API with a
 * cancellable bot event. A handler on the root logger records every log line from before start
 * until after halt. With it, problems() can require that nothing at WARNING or SEVERE was logged,
 * or can find one expected warning.
 */
package dev.ixvador;

import dev.ixvador.api.BotEvents;
import dev.ixvador.api.IxvaDorAPI;
import dev.ixvador.bot.Bot;
import dev.ixvador.standin.StandinPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start and stop, config.yml's migration and upgrade, persistence across a restart, and the public API. */
class LifecycleTest extends PluginTest {
    /**
     * A thread-safe list, since the handler may be called by whichever thread logs while the test
     * streams over the entries.
     */
    final List<String> logged = new CopyOnWriteArrayList<>();
    final Handler log = new Handler() {
        // Each entry starts with the level's name, so problems() can filter by prefix.
        @Override public void publish(LogRecord r) { logged.add(r.getLevel() + " " + r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @Override
    void start() throws Exception {
        // Added before super.start so messages logged while the plugin enables are captured too.
        Logger.getLogger("").addHandler(log);
        super.start();
    }

    @Override
    @AfterEach
    void halt() {
        super.halt();
        // Removed only after super.halt, so messages logged during shutdown are captured as well.
        Logger.getLogger("").removeHandler(log);
    }

    Path data(String file) {
        return dir.resolve("plugins/Manhunt").resolve(file);
    }

    List<String> problems() {
        return logged.stream().filter(l -> l.startsWith("WARNING") || l.startsWith("SEVERE")).toList();
    }

    String setting(String key) {
        return text(console("manhunt settings " + key));
    }

    List<Entity> bodies() {
        return bodies(server.world());
    }

    static List<Entity> bodies(World world) {
        // Takes the world as a parameter so a world saved before halt can still be searched after
        // the plugin has stopped.
        return world.getEntities().stream().filter(e -> e.getType() == EntityType.MANNEQUIN).toList();
    }

    StandinPlayer createBots(String line, int count) {
        StandinPlayer alex = server.join("Alex", true);
        as(alex, line);
        tickUntil(() -> bodies().size() == count, 1000, count + " bot(s)");
        return alex;
    }

    @Test
    void freshStartWritesItsFilesAndStopSavesAndReleases() throws Exception {
        assertEquals(List.of(), problems());
        assertTrue(Files.readString(data("config.yml")).contains("\nconfig-version: 3\n"));
        // Each of the five bundled language files carries version 5.
        for (String language : List.of("en", "pt-br", "fr", "ru", "zh-cn"))
            assertTrue(Files.readString(data("lang/" + language + ".yml")).contains("\nversion: 5\n"), language);

        createBots("manhunt create Hunter", 1);
        World world = server.world();
        halt();
        assertEquals(List.of(), problems(), "a stop with bots alive logs nothing severe");
        // Stopping clears the plugin's static instance.
        assertNull(IxvaDorPlugin.instance());
        // No mannequin is left in the world after stop, though one bot was alive.
        assertEquals(List.of(), bodies(world));
        assertTrue(Files.readString(data("bots.yml")).contains("Hunter1"));
    }

    @Test
    void aSaveThatFailedIsWrittenByTheNextSave() throws Exception {
        // A directory at the bots.yml.tmp path makes a save through that temporary path fail;
        // deleting it lets the save at halt succeed.
        Path blocker = Files.createDirectories(data("bots.yml.tmp"));
        createBots("manhunt create Hunter", 1);
        console("manhunt pause");
        // Pausing is followed by the save attempt this waits for, up to 300 ticks.
        tickUntil(() -> problems().stream().anyMatch(l -> l.contains("Could not save bots.yml")), 300, "a failed save");
        Files.delete(blocker);
        halt();
        assertTrue(Files.readString(data("bots.yml")).contains("Hunter1"));
    }

    @Test
    void legacyConfigIsMigrated() throws Exception {
        // Old Portuguese keys, each checked below under its new name: death messages off, max
        // health 40, medium difficulty, closest target mode and a player list holding Steve.
        String legacy = """
                geral:
                  mensagens-morte: nao
                bots:
                  vida-maxima: 40
                  dificuldade-padrao: médio
                combate:
                  modo-alvo: perto
                manhunt:
                  lista-jogadores: [Steve]
                """;
        Files.writeString(data("config.yml"), legacy);
        // An old messages file with the legacy prefix key is moved aside to messages-old.yml.
        Files.writeString(data("messages.yml"), "prefixo: x\n");
        restart();
        // The legacy text is kept byte for byte in config-old.yml.
        assertEquals(legacy, Files.readString(data("config-old.yml")));
        assertTrue(Files.exists(data("messages-old.yml")) && !Files.exists(data("messages.yml")));
        String config = Files.readString(data("config.yml"));
        assertTrue(config.contains("\nconfig-version: 3\n") && !config.contains("geral:") && config.contains("max-health: 40.0"), config);
        assertTrue(setting("deathmessages").contains("deathmessages: false"));
        assertTrue(setting("defaultdifficulty").contains("defaultdifficulty: medium"));
        assertTrue(setting("targetmode").contains("targetmode: closest"));
        // The old layout had no language: such a server stays in Portuguese.
        assertTrue(setting("language").contains("language: pt-br"));
        // A reply in Portuguese shows the language setting is in force, not only stored.
        assertTrue(text(console("manhunt resume")).contains("A caçada não está pausada."));
        assertTrue(text(console("manhunt players")).contains("Steve"));
    }

    @Test
    void olderConfigIsUpgradedNewerOrUnreadableLeftAsIs() throws Exception {
        Files.writeString(data("config.yml"), "config-version: 1\nbots:\n  max-health: 30\n");
        restart();
        assertTrue(Files.readString(data("config.yml")).contains("\nconfig-version: 3\n"));
        // The version-1 original is kept under old/config-v1.yml, while its max-health of 30
        // carries into version 3.
        assertEquals("config-version: 1\nbots:\n  max-health: 30\n", Files.readString(data("old/config-v1.yml")));
        assertTrue(setting("bothealth").contains("bothealth: 30"));

        // Each row holds the file to write, a warning fragment and the expected bothealth: a newer
        // version is still read (50), while unparsable YAML falls back to 20.
        for (String[] kept : new String[][] {{"config-version: 9\nbots:\n  max-health: 50\n", "is from a newer IxvaDor", "50"},
                {"bots: [\n", "config.yml can't be read", "20"}}) {
            Files.writeString(data("config.yml"), kept[0]);
            // Cleared so the warning looked for must come from this restart.
            logged.clear();
            restart();
            assertEquals(kept[0], Files.readString(data("config.yml")));
            assertTrue(problems().stream().anyMatch(l -> l.startsWith("WARNING") && l.contains(kept[1])), logged::toString);
            assertTrue(setting("bothealth").contains("bothealth: " + kept[2]));
        }
    }

    @Test
    void botsGroupsAndMatchSurviveARestart() throws Exception {
        createBots("manhunt create Hunter 2", 2);
        console("manhunt group Hunter chaseplayers false");
        console("manhunt start");
        // Pausing before the restart checks that the paused state is saved and restored.
        console("manhunt pause");
        restart();
        assertEquals(2, bodies().size());
        String list = text(console("manhunt list"));
        assertTrue(list.contains("Hunter1") && list.contains("Hunter2") && list.contains(": paused"), list);
        // The chaseplayers false setting shows through the API as trackPlayers() returning false.
        assertFalse(IxvaDorAPI.getBot("Hunter1").group().trackPlayers());
        assertTrue(text(console("manhunt resume")).contains("The hunt goes on."));
    }

    @Test
    void apiAnswersForBotsAndOtherPluginsHearTheirEvents() {
        console("manhunt settings countdowninvulnerable false");
        StandinPlayer alex = createBots("manhunt create Target 1 easy", 1);
        Entity body = bodies().getFirst();
        Bot bot = IxvaDorAPI.getBot(body);
        assertTrue(IxvaDorAPI.isBot(body) && !IxvaDorAPI.isBot(alex));
        assertSame(bot, IxvaDorAPI.getBot("Target1"));
        assertSame(bot, IxvaDorAPI.getBot(bot.id()));
        // Exactly one bot exists, and getBots holds that same one.
        assertEquals(List.of(bot), List.copyOf(IxvaDorAPI.getBots()));
        assertNull(IxvaDorAPI.getBot("Nobody"));

        List<String> heard = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler void fall(BotEvents.BotFallDamageEvent e) {
                heard.add("fall");
                // Cancelling the event means the landing takes no health, so the bot stays at 20.
                e.setCancelled(true);
            }
        }, plugin);

        // A landing's damage, as the server deals it (a real fall ends in the bot's own clutch first).
        ((LivingEntity) body).damage(5, DamageSource.builder(DamageType.FALL).build());
        assertEquals(List.of("fall"), heard);
        assertEquals(20.0, bot.entity().health());
    }
}
