/*
 * Checks that server events reach the bots through the plugin's listener: player joins, the server
 * list and the list command, placed and broken blocks, deaths during a hunt, sounds heard through
 * walls, and portal trips. Bots are created with a command and awaited through the bot manager's
 * alive count; later checks read the manager's block tracker, sightings and travel records
 * directly.
 */
package dev.ixvador;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotManager;
import dev.ixvador.bot.perception.PlayerTravel;
import dev.ixvador.bot.perception.Sighting;
import dev.ixvador.paper.PaperEntities;
import dev.ixvador.paper.PaperWorld;
import dev.ixvador.standin.StandinPlayer;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Mannequin;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server's world and player events reaching the bots through the registered listener. */
class WorldEventsTest extends PluginTest {

    BotManager bots() {
        return plugin.core().botManager();
    }

    /** Creates bots as the player and waits for them. */
    void create(StandinPlayer by, String args, int total) {
        as(by, "manhunt create " + args);
        // Waits for the total alive, not the number just created, so callers pass the running
        // count.
        tickUntil(() -> bots().aliveCount() == total, 1500, total + " bots");
    }

    @Test
    void lateJoinerSeesTheBotsAndTheServerListCountsThem() {
        StandinPlayer alex = server.join("Alex", true);
        create(alex, "Hunter 2", 2);
        ticks(2);
        StandinPlayer bob = server.join("Bob", false);
        ticks(3);
        // The tab list shows the bots by their display name, while the server ping lists their
        // entity names Hunter1 and Hunter2.
        assertEquals(List.of("Alex", "Bob", "Hunter", "Hunter"), bob.tabList());
        var ping = server.ping();
        assertEquals(4, ping.getNumPlayers());
        assertEquals(List.of("Alex", "Bob", "Hunter1", "Hunter2"), ping.getListedPlayers().stream().map(i -> i.name()).toList());
        // The list command, from a player or from the console, counts the bots as online players.
        String list = "There are 4 of a max of 20 players online: Alex, Bob, Hunter1, Hunter2";
        assertEquals(list, text(as(bob, "list")));
        assertEquals(list, text(console("list")));

        // Switched off, the server answers alone.
        console("manhunt settings serverlistcount false");
        console("manhunt settings listcommand false");
        // With both settings off, only the two real players are counted.
        assertEquals(2, server.ping().getNumPlayers());
        assertEquals("There are 2 of a max of 20 players online: Alex, Bob", text(as(bob, "list")));
    }

    @Test
    void placedAndBrokenBlocksAreTracked() {
        StandinPlayer alex = server.join("Alex", true);
        PaperWorld w = PaperWorld.of(server.world());
        Pos at = new Pos(3, 64, 3);
        assertTrue(alex.place(3, 64, 3, Material.STONE));
        assertTrue(bots().blockTracker().isPlayerPlaced(w, at));
        assertTrue(alex.dig(3, 64, 3));
        // Breaking the block clears its player-placed mark.
        assertFalse(bots().blockTracker().isPlayerPlaced(w, at));
    }

    @Test
    void aPlayerWhoDiesInTheHuntRespawnsAsSpectator() {
        StandinPlayer alex = server.join("Alex", true), bob = server.join("Bob", false);
        create(alex, "Hunter 1 at 20 64 20", 1);
        bob.kill();
        ticks(3);
        // Before the hunt starts, a death leaves the player in survival.
        assertEquals(GameMode.SURVIVAL, bob.getGameMode(), "no hunt yet");
        as(alex, "manhunt start");
        // Only messages after the kill are checked for the spectate notice.
        int from = alex.received().size();
        alex.kill();
        ticks(3);
        assertEquals(GameMode.SPECTATOR, alex.getGameMode());
        assertTrue(text(alex.received().subList(from, alex.received().size())).contains("now spectate"));
    }

    @Test
    void heardVibrationsReachTheBots() {
        StandinPlayer alex = server.join("Alex", true);
        create(alex, "Hunter 1", 1);
        Bot bot = bots().aliveBots().getFirst();
        // Behind a stone wall and sneaking (no name tag), Alex is out of the bot's sight; vibrations pass stone.
        int x = (int) Math.floor(bot.pos().x()) - 3, z = (int) Math.floor(bot.pos().z());
        for (int y = 64; y <= 67; y++) for (int dz = -4; dz <= 4; dz++) server.world().getBlockAt(x, y, z + dz).setType(Material.STONE);
        alex.setSneaking(true);
        // Alex stands three blocks beyond the wall, on its far side from the bot.
        alex.move(x - 3, 64, z + 0.5);
        as(alex, "manhunt start");
        ticks(6);
        // Sneaking, Alex makes no vibration, so the bot has no sighting of him at all.
        assertNull(bots().anchor(bot, PaperEntities.of(alex)));
        alex.setSneaking(false);
        // Moving half a block without sneaking gives the bot a sound sighting through the stone.
        alex.move(x - 3.5, 64, z + 0.5);
        assertEquals(Sighting.Kind.SOUND, bots().anchor(bot, PaperEntities.of(alex)).kind());
    }

    @Test
    void aPortalTripIsAnnouncedAndFollowed() {
        StandinPlayer alex = server.join("Alex", true);
        create(alex, "Hunter 1 at 0 64 0", 1);
        World over = server.world(), nether = server.getWorld("world_nether");
        // Two stacked portal blocks at x 80, with Alex standing in the lower one.
        alex.place(80, 64, 0, Material.NETHER_PORTAL);
        alex.place(80, 65, 0, Material.NETHER_PORTAL);
        alex.move(80.5, 64, 0.5);
        as(alex, "manhunt start");
        tickUntil(() -> alex.getWorld() == nether, 120, "Alex in the nether");
        // One more tick after arriving, before reading the departure record.
        ticks(1);
        PlayerTravel.Departure d = bots().travel().departureFrom(alex.getUniqueId(), over.getUID());
        // The departure from the overworld is recorded as a portal trip at x 80.
        assertTrue(d.viaPortal() && d.portal().x() == 80, d::toString);
        // The nether advancement tells every bot which crossing it was, however far it is.
        Bot bot = bots().aliveBots().getFirst();
        assertTrue(bot.pos().distanceTo(Vec3.bottomCenter(d.portal())) > 12, "too far to see it");
        assertTrue(bot.perception().knowsDeparture(PaperEntities.of(alex), d));
        // The hunter follows into the nether within 600 ticks.
        tickUntil(() -> !nether.getEntitiesByClass(Mannequin.class).isEmpty(), 600, "the hunter in the nether");
    }
}
