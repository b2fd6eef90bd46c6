/*
 * Drives the manhunt commands from the console or from joined players, then checks both the
 * replies and the Mannequin bodies that appear in the world. Bodies show up only after later
 * ticks, so the helpers wait for them with tickUntil, look bots up by name and measure horizontal
 * distance. Several tests chain their steps: they create bots, start the hunt so the bots are
 * released, then run a command whose effect needs further ticks.
 */
package dev.ixvador;

import dev.ixvador.standin.StandinPlayer;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The bot commands: help, create, list, info, remove, tp, spawnpoint, equip and the ability tests. */
class BotCommandsTest extends PluginTest {

    /**
     * Every bot body in the world, found as a Mannequin entity and read again on each call, so
     * callers always see the current state.
     */
    List<Mannequin> bots() {
        return server.world().getEntitiesByClass(Mannequin.class).stream().toList();
    }

    /**
     * Throws when no body has exactly that name, which fails the test at that point.
     */
    Mannequin bot(String name) {
        return bots().stream().filter(b -> b.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * True once any entity of the type exists anywhere in the world. It is used to spot arrows,
     * fireworks and lit TNT.
     */
    boolean any(EntityType type) {
        return server.world().getEntities().stream().anyMatch(e -> e.getType() == type);
    }

    /** Creates bots from the console and waits for their bodies. */
    void create(String args, int total) {
        // total is the expected number of bots in the whole world, not just the new ones. For
        // example, create("B 1", 3) follows two A bots.
        String out = text(console("manhunt create " + args));
        assertTrue(out.contains("Creating"), out);
        // The first skin lookup of a run warms up the HTTP client: give it time.
        tickUntil(() -> bots().size() == total, 2000, total + " bots");
    }

    /**
     * Horizontal distance only, so the height at which a bot lands does not matter.
     */
    static double flat(Entity e, double x, double z) {
        return Math.hypot(e.getX() - x, e.getZ() - z);
    }

    @Test
    void helpNeedsPermission() {
        // Alex joins with true and gets the help text. Bob joins with false and gets the
        // unknown-command reply, without the help.
        StandinPlayer op = server.join("Alex", true), other = server.join("Bob", false);
        assertTrue(text(as(op, "manhunt")).contains("/manhunt create"));
        String out = text(as(other, "manhunt help"));
        assertTrue(out.contains("Unknown") && !out.contains("/manhunt create"), out);
    }

    @Test
    void createRingsBotsWithTheirSettings() {
        StandinPlayer alex = server.join("Alex", true);
        alex.move(20.5, 64, 20.5);
        // The arguments are, in order: name, count, difficulty, phase 2 and aggression 7. The info
        // reply below echoes them back.
        as(alex, "manhunt create Hunter 3 easy 2 7");
        tickUntil(() -> bots().size() == 3, 2000, "3 bots");
        // Automatic ring radius for 3 bots: 5.6, each with up to half a block of jitter per axis.
        for (Mannequin b : bots()) assertEquals(5.6, flat(b, 20.5, 20.5), 0.8);
        // The second of the three Hunter bots is addressed as Hunter2.
        String info = text(console("manhunt info Hunter2"));
        assertTrue(info.contains("Phase: 2 | Difficulty: Easy | Aggression: 7"), info);
        // With "at x y z" the ring is centred on that point, and its radius for one bot is 5.2.
        // The total of 4 counts the three Hunters too.
        create("Far 1 at 100 64 -100", 4);
        assertEquals(5.2, flat(bot("Far"), 100, -100), 0.8);
        String list = text(console("manhunt list"));
        // Far was given no phase or difficulty, and it is listed at phase 8 and Terminator.
        assertTrue(list.contains("Bots: 4 (4 alive)") && list.contains("Far1 phase 8 Terminator"), list);
    }

    @Test
    void mistakesAreRefused() {
        StandinPlayer alex = server.join("Alex", true);
        // Each subcommand that takes a bot name refuses an unknown one with the same reply.
        for (String line : List.of("info Nope", "remove Nope", "spawnpoint Nope clear", "skin Nope Steve")) {
            assertTrue(text(console("manhunt " + line)).contains("No bot has that name."), line);
        }
        assertTrue(text(as(alex, "manhunt tp Nope")).contains("No bot has that name."));
        // Both refusals happen before any bot is made, and 20 ticks later there are still none.
        assertTrue(text(console("manhunt create X 101")).contains("must not be more than 100"));
        assertTrue(text(console("manhunt create X 1 bogus")).contains("Unknown difficulty"));
        ticks(20);
        assertTrue(bots().isEmpty());
    }

    @Test
    void removeOneNameThenAllWithConfirm() {
        create("A 2", 2);
        create("B 1", 3);
        // Removing by base name takes every bot created under it, here two.
        assertTrue(text(console("manhunt remove A")).contains("Removed 2 bot(s) named A."));
        assertEquals(List.of("B"), bots().stream().map(Entity::getName).toList());
        // remove all without confirm only prompts, so the count stays at 1 until confirm is given.
        assertTrue(text(console("manhunt remove all")).contains("/manhunt remove all confirm"));
        assertEquals(1, bots().size());
        assertTrue(text(console("manhunt remove all confirm")).contains("Removed all bots (1)."));
        assertTrue(bots().isEmpty());
        assertTrue(text(console("manhunt list")).contains("Bots: 0 (0 alive)"));
    }

    @Test
    void tpBringsBotsToAPlayer() {
        StandinPlayer alex = server.join("Alex", true);
        alex.move(30.5, 64, 30.5);
        // Bots start at 0 64 0, about 43 blocks from Alex, so any teleport shows clearly.
        create("Hunter 1 at 0 64 0", 1);
        create("Ghost 1 at 0 64 0", 2);
        assertTrue(text(as(alex, "manhunt tp Hunter")).contains("Teleported Hunter to Alex."));
        // A single-bot tp lands exactly on Alex's x and z.
        assertEquals(0, flat(bot("Hunter"), 30.5, 30.5), 1e-6);
        // tp all needs a player target; from the console it is refused unless a player name
        // follows.
        assertTrue(text(console("manhunt tp all")).contains("Only players can do this."));
        assertTrue(text(console("manhunt tp all Alex")).contains("Teleported 2 bot(s) to Alex."));
        // Several bots are placed near Alex rather than on one point, so the check only requires
        // them to be within 3 blocks.
        for (Mannequin b : bots()) assertTrue(flat(b, 30.5, 30.5) < 3, b.getName());
    }

    @Test
    void spawnpointIsWhereTheBotRespawns() {
        StandinPlayer alex = server.join("Alex", true);
        alex.move(30.5, 64, 30.5);
        create("Hunter 1 easy at 0 64 0", 1);
        assertTrue(text(as(alex, "manhunt spawnpoint Hunter")).contains("Spawn point of Hunter set to 30.5 64.0 30.5."));
        // Without coordinates, the spawn point is taken from the sender's position, and the
        // console has none.
        assertTrue(text(console("manhunt spawnpoint Hunter")).contains("No location"));
        assertTrue(text(console("manhunt spawnpoint Hunter -40 64 40")).contains("set to -40.0 64.0 40.0."));
        console("manhunt start");
        // After start, damage of 1000 kills the bot. The awaited body must reappear within 1 block
        // of the set spawn point, measured horizontally.
        bot("Hunter").damage(1000);
        tickUntil(() -> bots().size() == 1 && flat(bots().getFirst(), -40, 40) < 1, 200, "respawn at the spawn point");
        assertTrue(text(console("manhunt spawnpoint Hunter clear")).contains("Spawn point of Hunter cleared."));
    }

    @Test
    void equipItemAndArmor() {
        // Phase 1 bots: no gear of their own that they would rather wear.
        create("Hunter 2 easy 1", 2);
        assertTrue(text(console("manhunt equip item diamond_sword")).contains("Gave diamond_sword to every bot."));
        assertTrue(text(console("manhunt equip armor gold")).contains("Every bot now wears gold armor."));
        ticks(20);
        for (Mannequin b : bots()) {
            assertEquals(Material.DIAMOND_SWORD, b.getEquipment().getItemInMainHand().getType());
            assertEquals(Material.GOLDEN_HELMET, b.getEquipment().getItem(EquipmentSlot.HEAD).getType());
            assertEquals(Material.GOLDEN_BOOTS, b.getEquipment().getItem(EquipmentSlot.FEET).getType());
        }
        // An unknown tier name is echoed back in the refusal.
        assertTrue(text(console("manhunt equip armor wood")).contains("Unknown armor tier: wood."));
    }

    @Test
    void testAbilityRefusals() {
        StandinPlayer alex = server.join("Alex", true);
        assertTrue(text(console("manhunt test bow-burst")).contains("Only players can do this."));
        assertTrue(text(as(alex, "manhunt test nope")).contains("Unknown ability: nope."));
        // Alex stands at the spawn, not underground, so tnt-craft is refused there.
        assertTrue(text(as(alex, "manhunt test tnt-craft")).contains("You must be in a cave to test tnt-craft."));
        create("Hunter 1 at 12 64 0", 1);
        // Bots still waiting in the ring are idle: none may be used.
        assertTrue(text(as(alex, "manhunt test bow-burst")).contains("No bot can use bow-burst right now."));
    }

    /** Alex at the spawn, a released hunter 12 blocks off: the ability is started on Alex. */
    StandinPlayer huntedBy(String ability) {
        StandinPlayer alex = server.join("Alex", true);
        create("Hunter 1 at 12 64 0", 1);
        // start releases the bot from the ring, and the five ticks let that take effect before the
        // ability is requested.
        console("manhunt start");
        ticks(5);
        String out = text(as(alex, "manhunt test " + ability));
        assertTrue(out.contains("Started " + ability + "."), out);
        return alex;
    }

    @Test
    void bowBurstShootsArrows() {
        huntedBy("bow-burst");
        // The bot must hold a bow within 5 ticks, and an arrow must then appear within 40.
        tickUntil(() -> bot("Hunter").getEquipment().getItemInMainHand().getType() == Material.BOW, 5, "bow drawn");
        tickUntil(() -> any(EntityType.ARROW), 40, "an arrow");
        // While the ability runs, list marks the bot as using one.
        assertTrue(text(console("manhunt list")).contains("using an ability"));
    }

    @Test
    void fireworkCrossbowFires() {
        huntedBy("firework-crossbow");
        // Two ticks after the ability starts, the bot must hold a crossbow with a rocket in the
        // off hand.
        ticks(2);
        assertEquals(Material.CROSSBOW, bot("Hunter").getEquipment().getItemInMainHand().getType());
        assertEquals(Material.FIREWORK_ROCKET, bot("Hunter").getEquipment().getItemInOffHand().getType());
        tickUntil(() -> any(EntityType.FIREWORK_ROCKET), 40, "a firework");
    }

    @Test
    void tntCraftPlacesAndLightsTnt() {
        // A tunnel two blocks high at y 55, under the ground, along x.
        for (int x = -12; x <= 2; x++) {
            // Clearing two blocks of height leaves room for a standing body in the tunnel.
            server.world().getBlockAt(x, 55, 0).setType(Material.AIR);
            server.world().getBlockAt(x, 56, 0).setType(Material.AIR);
        }
        StandinPlayer alex = server.join("Alex", true);
        create("Hunter 1 at 12 64 12", 1);
        console("manhunt start");
        ticks(5);
        alex.move(0.5, 55, 0.5);
        // Alex moves into the tunnel only after the bot is released. Yaw -90 faces +x, so "behind
        // Alex" means lower x.
        alex.setRotation(-90, 0);
        String out = text(as(alex, "manhunt test tnt-craft"));
        assertTrue(out.contains("Started tnt-craft."), out);
        // The bot appears behind the player in the tunnel, holding TNT, and sneaks up to them.
        Mannequin hunter = bot("Hunter");
        assertEquals(55, hunter.getY(), 0.5);
        assertTrue(hunter.getX() < -5, "behind Alex: " + hunter.getX());
        assertEquals(Material.TNT, hunter.getEquipment().getItemInMainHand().getType());
        tickUntil(() -> any(EntityType.TNT), 200, "lit TNT");
        // hunter is the same entity, read again after the TNT appears, so by then it must have
        // closed to under 4 blocks.
        assertTrue(flat(hunter, 0.5, 0.5) < 4);
    }
}
