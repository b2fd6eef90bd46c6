/*
 * Spawns one bot with a zombie three blocks from it and checks whether the zombie takes the bot as
 * its target. The mobsattackbots setting and the mobs-that-ignore-bots list in config.yml can each
 * stop that.
 */
package dev.ixvador;

import dev.ixvador.standin.StandinPlayer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Hostile mobs target and hurt the bots, unless the settings say they leave them alone. */
class MobsTest extends PluginTest {
    /**
     * Set by zombieNearABot; the tests read it afterwards.
     */
    Mannequin bot;

    /** A bot in its ring at 30 64 0 that will chase no one (no players, and players before mobs); a zombie by it. */
    Zombie zombieNearABot() {
        StandinPlayer alex = server.join("Alex", true);
        as(alex, "manhunt create Hunter 1 easy at 30 64 0");
        // The bot appears off the command's own tick, so the test waits for any Mannequin in the
        // world.
        tickUntil(() -> !server.world().getEntitiesByClass(Mannequin.class).isEmpty(), 1000, "the bot");
        bot = server.world().getEntitiesByClass(Mannequin.class).iterator().next();
        console("manhunt group Hunter chaseplayers false");
        console("manhunt settings targetpriority 5");
        // The zombie stands three blocks east of the bot, close enough to notice it quickly.
        return (Zombie) server.world().spawnEntity(bot.getLocation().add(3, 0, 0), EntityType.ZOMBIE);
    }

    @Test
    void aZombieTargetsAndHurtsABot() {
        Zombie zombie = zombieNearABot();
        tickUntil(() -> zombie.getTarget() == bot, 100, "the zombie targets the bot");
        // The health check waits until after the start; health begins at the default maximum of
        // 20.
        console("manhunt start");
        tickUntil(() -> bot.getHealth() < 20, 100, "the zombie hurts the bot");
    }

    @Test
    void mobsLeaveBotsAloneWhenTurnedOffOrExcluded() throws Exception {
        // Switched off before the bot exists, so it holds from the bot's first tick.
        console("manhunt settings mobsattackbots false");
        Zombie zombie = zombieNearABot();
        ticks(60);
        assertNull(zombie.getTarget());

        console("manhunt settings mobsattackbots true");
        Path config = plugin.getDataFolder().toPath().resolve("config.yml");
        // The list is edited in the file and applied only by the reload that follows.
        Files.writeString(config, Files.readString(config)
                .replace("mobs-that-ignore-bots: []", "mobs-that-ignore-bots: [zombie]"));
        assertTrue(text(console("manhunt reload")).contains("Reloaded"));
        Zombie other = (Zombie) server.world().spawnEntity(new Location(server.world(), bot.getX() - 3, 64, bot.getZ()),
                EntityType.ZOMBIE);
        ticks(60);
        // The first zombie also keeps no target after the exclusion, not only the one spawned
        // after it.
        assertNull(zombie.getTarget());
        assertNull(other.getTarget());
    }
}
