/*
 * Exercises the commands that steer a match and checks their replies, the bots' positions and
 * health, and the saved config.yml. The commands cover release by leaving the ring or by start,
 * pause and resume, the forced target, the ring point, the player list and groups. Bots are
 * created around the commanding player and wait in a ring until released. create waits for the
 * Created reply rather than a body count. Replies are matched as substrings, so their wording is
 * part of what each test pins down. Commands go either through a player, which supplies a
 * location, or through the console, which has none.
 */
package dev.ixvador;

import dev.ixvador.standin.StandinPlayer;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Mannequin;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Match control: start, pause, resume, the forced target, the ring point, the player list and groups. */
class MatchCommandsTest extends PluginTest {
    List<Mannequin> bots() {
        // A copy, so later removals do not change a list already taken.
        return List.copyOf(server.world().getEntitiesByClass(Mannequin.class));
    }

    /** Creates the bots as that player, in a ring around it, and waits until they stand. */
    void create(StandinPlayer p, String line) {
        // Counts earlier messages so only replies to this create are searched.
        int from = p.received().size();
        as(p, "manhunt create " + line);
        tickUntil(() -> text(p.received().subList(from, p.received().size())).contains("Created"), 1000, "bots created");
    }

    @Test
    void leavingTheRingCountsDownThenReleasesTheBots() {
        StandinPlayer alex = server.join("Alex", true);
        console("manhunt settings countdown 4");
        create(alex, "Hunter 2");
        ticks(40);
        // Forty ticks after creation every bot is still within 9 blocks of Alex, waiting in the
        // ring.
        for (Mannequin b : bots()) assertTrue(b.getLocation().distance(alex.getLocation()) < 9, "waits in the ring");
        assertFalse(text(alex.received()).contains("left the ring"));

        int from = alex.received().size();
        // A move 30 blocks out takes Alex out of the ring and starts the countdown.
        alex.move(30, 64, 0);
        tickUntil(() -> text(alex.received()).contains("The hunt is on!"), 120, "release");
        String seen = text(alex.received().subList(from, alex.received().size()));
        // (?s) lets .* cross line breaks; the order must be the leave message with 4 seconds, then
        // titles 3, 2, 1, then the start title.
        assertTrue(seen.matches("(?s).*Alex left the ring. The hunt starts in 4 seconds!.*\\[title] 3.*\\[title] 2.*"
                + "\\[title] 1.*\\[title] The hunt is on!.*"), seen);
        // The bots start near x 0, so one past x 12 has run toward Alex at x 30.
        tickUntil(() -> bots().stream().anyMatch(b -> b.getX() > 12), 200, "a released bot runs after Alex");
    }

    @Test
    void startReleasesAtOncePauseFreezesResumeFrees() {
        StandinPlayer alex = server.join("Alex", true);
        // With bots not invincible, a hit after resume can lower health.
        console("manhunt settings botinvincible false");
        create(alex, "Hunter 1");
        assertTrue(text(console("manhunt start")).contains("The hunt is on!"));
        assertTrue(text(console("manhunt pause")).contains("The hunt is paused."));
        Mannequin bot = bots().getFirst();
        Location at = bot.getLocation();
        ticks(40);
        alex.attack(bot);
        // Forty paused ticks leave the bot exactly where it was, and Alex's hit does no damage.
        assertEquals(at, bot.getLocation());
        assertEquals(20.0, bot.getHealth());

        assertTrue(text(console("manhunt resume")).contains("The hunt goes on."));
        // After resume the bot must move within 40 ticks.
        tickUntil(() -> !bot.getLocation().equals(at), 40, "the bot moves again");
        alex.attack(bot);
        assertTrue(bot.getHealth() < 20.0);
    }

    @Test
    void matchRepliesWhenThereIsNothingToDo() {
        assertTrue(text(console("manhunt start")).contains("No bots are waiting to start."));
        assertTrue(text(console("manhunt resume")).contains("The hunt is not paused."));
        // Pausing with no bots gives no refusal that is checked here; the second pause reports the
        // hunt already paused.
        console("manhunt pause");
        assertTrue(text(console("manhunt pause")).contains("The hunt is already paused."));
    }

    @Test
    void blocklistedPlayersLeavingDoNotStartTheHuntAndNoCountdownReleasesAtOnce() {
        StandinPlayer alex = server.join("Alex", true), steve = server.join("Steve", false);
        console("manhunt players add Steve");
        // In blocklist mode listed players are not hunted, and Steve's leaving the ring must not
        // start the hunt.
        console("manhunt players mode blocklist");
        console("manhunt settings countdown 0");
        create(alex, "Hunter 2");
        steve.move(40, 64, 0);
        ticks(20);
        assertFalse(text(alex.received()).contains("left the ring"));
        alex.move(-40, 64, 0);
        // With countdown 0, six ticks are enough for both the leave message and the start message.
        ticks(6);
        String seen = text(alex.received());
        assertTrue(seen.contains("Alex left the ring.") && seen.contains("The hunt is on!"), seen);
    }

    @Test
    void targetForcesEveryBotOntoThePlayer() {
        StandinPlayer alex = server.join("Alex", true);
        server.join("Steve", false).move(30, 64, 0);
        create(alex, "Hunter 2");
        console("manhunt start");
        assertTrue(text(console("manhunt target Steve")).contains("Every bot now hunts Steve."));
        String list = text(console("manhunt list"));
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one counts each target
        // Steve line: one per bot, two in all.
        assertEquals(2, list.split("target Steve", -1).length - 1, list);
        assertTrue(text(console("manhunt target clear")).contains("Forced target cleared."));
        assertTrue(text(console("manhunt target Nobody")).contains("No player was found"));
    }

    @Test
    void ringPointCentersTheNextRing() throws Exception {
        StandinPlayer alex = server.join("Alex", true);
        // The console has no location, so without coordinates no ring point can be set.
        assertTrue(text(console("manhunt ring point")).contains("No location"));
        // Alex stands at spawn, so his block centre gives 0.5 64.0 0.5.
        assertTrue(text(as(alex, "manhunt ring point")).contains("Ring point set to 0.5 64.0 0.5 in world"));
        assertTrue(text(console("manhunt ring point 40 64 40")).contains("Ring point set to 40.0 64.0 40.0 in world"));
        String config = Files.readString(dir.resolve("plugins/Manhunt/config.yml"));
        assertTrue(config.contains("ring-center: manual") && config.contains("x: 40.0"), config);

        create(alex, "Hunter 3");
        // Alex is near 0, 64, 0 and the point is about 56.6 blocks away (the square root of 40
        // squared plus 40 squared), so every bot more than 45 away shows the ring is centred on
        // the point.
        for (Mannequin b : bots()) assertTrue(b.getLocation().distance(alex.getLocation()) > 45, "ring around the point");
        // One ring is waiting: the one just created.
        assertTrue(text(console("manhunt ring")).contains("center: manual, point: 40.0 64.0 40.0 (world). Waiting rings: 1."));
        assertTrue(text(console("manhunt ring point clear")).contains("Ring point cleared"));
        assertTrue(text(console("manhunt ring")).contains("center: auto, point: none"));
    }

    @Test
    void playerListIsEditedAndSaved() throws Exception {
        assertTrue(text(console("manhunt players")).contains("Player list (off): nobody"));
        String added = text(console("manhunt players add Steve"));
        // Adding while the mode is off succeeds but warns that the list has no effect yet.
        assertTrue(added.contains("Added Steve to the list.") && added.contains("list mode is off"), added);
        assertTrue(text(console("manhunt players add Steve")).contains("Steve is already on the list."));
        assertTrue(text(console("manhunt players mode allowlist")).contains("Only listed players are hunted."));
        // An unknown mode is refused with the list of valid values.
        assertTrue(text(console("manhunt players mode bogus"))
                .contains("Invalid value for playerlistmode: use one of: off, allowlist, blocklist."));
        assertTrue(text(console("manhunt players")).contains("Player list (allowlist): Steve"));
        String config = Files.readString(dir.resolve("plugins/Manhunt/config.yml"));
        // The mode and the name are both written to config.yml.
        assertTrue(config.contains("player-list-mode: allowlist") && config.contains("- Steve"), config);
        assertTrue(text(console("manhunt players remove Steve")).contains("Removed Steve from the list."));
        assertTrue(text(console("manhunt players remove Steve")).contains("Steve is not on the list."));
    }

    @Test
    void groupSpawnpointIsWhereItsBotsRespawn() {
        StandinPlayer alex = server.join("Alex", true);
        create(alex, "Hunter 1");
        console("manhunt start");
        assertTrue(text(console("manhunt group Hunter spawnpoint 20 64 20"))
                .contains("Spawn point of group Hunter set to 20.0 64.0 20.0."));
        bots().getFirst().damage(1000, DamageSource.builder(DamageType.GENERIC_KILL).build());
        tickUntil(() -> !bots().isEmpty(), 200, "respawn");
        // The respawned bot appears within 2 blocks of the group's spawn point, not back in its
        // ring.
        assertTrue(bots().getFirst().getLocation().distance(new Location(server.world(), 20, 64, 20)) < 2);
    }

    @Test
    void groupCommandsAndTheirRefusals() {
        StandinPlayer alex = server.join("Alex", true);
        create(alex, "Runner 1");
        assertTrue(text(console("manhunt group Nope role hunter")).contains("No group is named Nope."));
        assertTrue(text(console("manhunt group Runner role escape")).contains("Group Runner is now escaper."));
        assertTrue(text(console("manhunt group Runner role pirate")).contains("Unknown role: pirate. Use hunter or escape."));
        assertTrue(text(console("manhunt group Runner enemy add Hunter")).contains("Group Runner now fights Hunter."));
        assertTrue(text(console("manhunt group Runner enemy remove Hunter")).contains("Group Runner no longer fights Hunter."));
        assertTrue(text(console("manhunt group Runner spawnpoint")).contains("No location"));
        // Alex's own location is used when no coordinates are given.
        assertTrue(text(as(alex, "manhunt group Runner spawnpoint")).contains("set to 0.5 64.0 0.5."));
        assertTrue(text(console("manhunt group Runner spawnpoint clear")).contains("Spawn point of group Runner cleared."));
        // The reply counts the bots affected, here the group's single bot.
        assertTrue(text(console("manhunt group Runner phases false")).contains("Phase progression of group Runner: off (1 bots)."));
        assertTrue(text(console("manhunt group Runner chaseplayers false")).contains("Group Runner chases players: no."));
        assertTrue(text(console("manhunt group Runner remove")).contains("Group Runner and its 1 bot(s) removed."));
        // Removing the group removes its bots from the world too.
        assertTrue(bots().isEmpty());
    }
}
