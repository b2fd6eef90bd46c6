/*
 * Plays whole hunts in a simulated world and judges bot behaviour by positions, health, blocks and
 * chat: hunters close in and hit, escapers flee, a hunter builds up a pillar or digs through a
 * wall, killed bots respawn or stay dead, and the match ends on the player's or the dragon's
 * death. Tests that need terrain build it as Alex first. hunt then creates the bots, waits for the
 * Created reply and starts the match from the console. The checks poll ticks until the expected
 * state appears.
 */
package dev.ixvador;

import dev.ixvador.standin.StandinPlayer;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The hunt on the world: chase and hit, flee, tower and tunnel, death and respawn, the match's end. */
class HuntTest extends PluginTest {
    /**
     * Set either by hunt on first use or earlier by tests that place blocks first, so both paths
     * share one player.
     */
    StandinPlayer alex;

    /**
     * A copy, so bodies removed or added later do not change a list a test is holding.
     */
    List<Mannequin> bots() { return List.copyOf(server.world().getEntitiesByClass(Mannequin.class)); }

    /** Alex (joined if not yet) creates the bots, which stand in their ring; then the hunt starts. */
    void hunt(String create) {
        if (alex == null) alex = server.join("Alex", true);
        // Counts earlier messages so only replies to this create are searched for Created.
        int from = alex.received().size();
        as(alex, "manhunt create " + create);
        tickUntil(() -> text(alex.received().subList(from, alex.received().size())).contains("Created"), 1000, "bots");
        console("manhunt start");
    }

    double nearest() {
        // With no bots, 1e9 is returned, so a closeness check fails and a distance check passes.
        return bots().stream().mapToDouble(b -> b.getLocation().distance(alex.getLocation())).min().orElse(1e9);
    }

    /**
     * A generic kill source, with no attacker attached.
     */
    static DamageSource kill() { return DamageSource.builder(DamageType.GENERIC_KILL).build(); }

    String said(int from) { return text(alex.received().subList(from, alex.received().size())); }

    @Test
    void huntersCloseInAndHitTheRunner() {
        hunt("Hunter 2 easy at 25 64 0");
        // The bots are created 25 blocks out, so before any hunting they are more than 15 away.
        assertTrue(nearest() > 15);
        tickUntil(() -> alex.getHealth() < 20, 200, "a hunter hits Alex");
        assertTrue(nearest() < 4, "the hunters stand at Alex");
    }

    @Test
    void anEscaperRunsFromTheRunner() {
        hunt("Runner 1 easy at 3 64 0");
        console("manhunt group Runner role escape");
        double start = nearest();
        tickUntil(() -> nearest() > start + 10, 150, "the escaper gets away");
        // An escaper never hits Alex, so his health stays at the full 20.
        assertEquals(20.0, alex.getHealth());
    }

    @Test
    void aHunterTowersUpToARunnerOnAPillar() {
        alex = server.join("Alex", true);
        // A stone column fills y 64 to 69 at x 15, z 0, and Alex is placed at height 70.
        for (int y = 64; y <= 69; y++) alex.place(15, y, 0, Material.STONE);
        alex.move(16.25, 70, 0.5);
        hunt("Hunter 1 easy at 40 64 0");
        tickUntil(() -> {
            Mannequin b = bots().getFirst();
            // The column Alex built is stone, so standing on cobblestone at height 66 or more
            // shows the bot built its own pillar.
            return b.getY() >= 66 && b.isOnGround()
                    && b.getLocation().add(0, -1, 0).getBlock().getType() == Material.COBBLESTONE;
        }, 300, "the hunter stands on a pillar of its own");
    }

    @Test
    void aHunterDigsIntoARunnersShelter() {
        alex = server.join("Alex", true);
        // Fills a 3 by 3 by 3 stone box around x 15, z 0, leaving only the centre at y 64 and 65
        // empty: a closed cell with a roof at 66 where Alex stands.
        for (int x = 14; x <= 16; x++) for (int z = -1; z <= 1; z++) for (int y = 64; y <= 66; y++)
            if (x != 15 || z != 0 || y == 66) alex.place(x, y, z, Material.STONE);
        alex.move(15.5, 64, 0.5);
        hunt("Hunter 1 easy at 30 64 0");
        tickUntil(() -> {
            for (int x = 14; x <= 16; x++) for (int z = -1; z <= 1; z++) for (int y = 64; y <= 65; y++)
                if ((x != 15 || z != 0) && server.world().getBlockAt(x, y, z).getType() == Material.AIR) return true;
            return false;
        }, 400, "a hole in the shelter");
        assertTrue(nearest() < 3);
    }

    @Test
    void aKilledBotRespawnsUnlessRespawnIsOff() {
        hunt("Hunter 1 easy at 20 64 0");
        int from = alex.received().size();
        bots().getFirst().damage(1000, kill());
        assertTrue(said(from).contains("Hunter was killed"), said(from));
        // The body is gone at once after the kill.
        assertTrue(bots().isEmpty());
        tickUntil(() -> !bots().isEmpty(), 200, "the respawn");
        assertTrue(text(as(alex, "manhunt info Hunter")).contains("Alive: yes"));

        console("manhunt settings respawn false");
        bots().getFirst().damage(1000, kill());
        // 150 ticks without a body show no respawn follows once respawn is off.
        ticks(150);
        assertTrue(bots().isEmpty());
        assertTrue(text(as(alex, "manhunt info Hunter")).contains("Alive: no"));
    }

    @Test
    void theRunnersDeathEndsTheMatch() {
        hunt("Hunter 1 easy at 30 64 0");
        int from = alex.received().size();
        // Alex is the only player, so his death makes him the last to fall.
        alex.kill();
        assertTrue(said(from).contains("The bots won! Last to fall: Alex."), said(from));
        assertTrue(said(from).contains("[title] Defeat"), said(from));
        Location at = bots().getFirst().getLocation();
        ticks(60);
        // Moving less than one block over 60 ticks shows the bots stopped hunting.
        assertTrue(bots().getFirst().getLocation().distance(at) < 1, "the bots stop hunting");
    }

    @Test
    void theDragonsDeathWinsTheMatch() {
        hunt("Hunter 1 easy at 30 64 0");
        EnderDragon dragon = (EnderDragon) server.world().spawnEntity(new Location(server.world(), 0, 80, 0),
                EntityType.ENDER_DRAGON);
        int from = alex.received().size();
        // Alex is given as both the causing and the direct entity, so the dragon's death is
        // credited to him.
        dragon.damage(1000, DamageSource.builder(DamageType.PLAYER_ATTACK).withCausingEntity(alex).withDirectEntity(alex)
                .build());
        assertTrue(said(from).contains("The players won! Alex killed the Ender Dragon."), said(from));
    }
}
