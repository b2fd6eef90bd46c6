package dev.ixvador;

import dev.ixvador.standin.StandinPlayer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import static org.bukkit.event.inventory.ClickType.LEFT;
import static org.bukkit.event.inventory.ClickType.RIGHT;
import static org.bukkit.event.inventory.ClickType.SHIFT_LEFT;
import static org.bukkit.event.inventory.ClickType.SHIFT_RIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MenuTest extends PluginTest {
    /** What the player received while the action ran. */
    static String did(StandinPlayer p, Runnable action) {
        // The size before the action marks where the new messages start, so earlier messages are
        // left out of the result.
        int from = p.received().size();
        action.run();
        // The list is copied before it is cut, so the result is a snapshot rather than a view over
        // the live list.
        return text(new ArrayList<>(p.received()).subList(from, p.received().size()));
    }

    static String click(StandinPlayer p, int slot, ClickType type) { return did(p, () -> p.click(slot, type)); }

    /**
     * A plain click is a left click.
     */
    static String click(StandinPlayer p, int slot) { return click(p, slot, LEFT); }

    /** Answers the open dialog (null cancels) and runs the next tick, where the answer is acted on. */
    String answer(StandinPlayer p, String text) {
        // The tick runs inside the action, so messages sent on that tick, such as the redrawn
        // menu, are part of the result.
        return did(p, () -> { p.answer(text); ticks(1); });
    }

    /** Name and lore of a slot of the open menu, as plain text. */
    static String slot(StandinPlayer p, int slot) {
        // The slot must hold an item; for an empty slot Bukkit's getItem returns null and this
        // line throws.
        ItemMeta m = p.getOpenInventory().getTopInventory().getItem(slot).getItemMeta();
        StringBuilder s = new StringBuilder(plain(m.displayName()));
        // Each lore line goes on its own line after the name, so a check such as "Role: escaper"
        // can match a single line.
        for (Component line : m.lore()) s.append('\n').append(plain(line));
        return s.toString();
    }

    /**
     * Plain-text serialising drops colours and styles, leaving only the words.
     */
    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    void await(StandinPlayer p, String line) {
        // The whole history is searched, so a matching line received before the call also counts;
        // creation finishes off the main thread, hence up to 400 ticks.
        tickUntil(() -> text(new ArrayList<>(p.received())).contains(line), 400, line);
    }

    @Test
    void createBotsThroughDialogsAndToggleASetting() throws Exception {
        // The second argument makes Alex an operator, which the menu requires.
        StandinPlayer alex = server.join("Alex", true);
        assertTrue(text(as(alex, "manhunt menu")).contains(
                "[menu] Manhunt*: 4 Manhunt*, 10 Match, 12 Rules, 14 Bots, 16 Settings, 22 Close"));
        // Slot 14 opens the Bots page, and slot 11 there opens the creation form, whose Name field
        // defaults to Terminator.
        click(alex, 14);
        click(alex, 11);
        assertTrue(click(alex, 10).contains("[dialog] Bot name | Name [Terminator]"));
        assertTrue(answer(alex, "Hunter").contains("10 Name: Hunter,"));
        click(alex, 11);
        assertTrue(answer(alex, "Steve").contains("11 Skin: Steve,"));
        // One left click on Amount raises it from 1 to 2.
        assertTrue(click(alex, 12).contains("12 Amount: 2,"));
        // Slot 16 submits the form; the bots are reported as created only later, so the test waits
        // for that line.
        assertTrue(click(alex, 16).contains("Creating 2 Terminator bot(s) named Hunter"));
        await(alex, "Created 2 bot(s) named Hunter.");
        as(alex, "manhunt menu");
        click(alex, 14);
        // Slot 13 lists the bots by index, each shown as its name with its own entity name in
        // brackets.
        assertTrue(click(alex, 13).contains("Bot list: 0 Hunter (Hunter1), 1 Hunter (Hunter2), 49 Back"));
        click(alex, 49);
        click(alex, 31);
        // After leaving the list, slot 16 opens a settings page where slot 4 switches hunter glow,
        // and the new value is written to config.yml.
        assertTrue(click(alex, 16).contains("4 Hunters glow: off,"));
        assertTrue(click(alex, 4).contains("4 Hunters glow: on,"));
        assertTrue(Files.readString(plugin.getDataFolder().toPath().resolve("config.yml")).contains("glow-hunters: true"));
    }

    @Test
    void rosterGroupsBringAllAndDeleteAll() {
        StandinPlayer alex = server.join("Alex", true);
        as(alex, "manhunt create Hunter 2");
        await(alex, "Created 2 bot(s) named Hunter.");
        as(alex, "manhunt create Runner");
        await(alex, "Created 1 bot(s) named Runner.");
        // Alex moves to 30 64 30, so a bot brought to him shows that position in the list.
        alex.move(30, 64, 30);
        as(alex, "manhunt menu");
        click(alex, 14);
        click(alex, 13);
        // A right click on list entry 0 brings Hunter1 to Alex, as the list command then shows.
        click(alex, 0, RIGHT);
        assertTrue(text(as(alex, "manhunt list")).contains("Hunter1 phase 8 Terminator, 20 HP, target Alex, world 30 64 30"));
        // A shift-right click on entry 1 removes Hunter2, so Runner1 moves up to index 1.
        assertTrue(click(alex, 1, SHIFT_RIGHT).contains("Bot list: 0 Hunter (Hunter1), 1 Runner (Runner1), 49 Back"));

        click(alex, 49);
        // Slot 15 opens the groups; a left click on a group changes its role and a right click
        // switches whether it chases players.
        click(alex, 15);
        click(alex, 1);
        assertTrue(slot(alex, 1).contains("Role: escaper"), slot(alex, 1));
        click(alex, 1, RIGHT);
        assertTrue(slot(alex, 1).contains("Chases players: no"), slot(alex, 1));
        // A shift-right click on group 0 deletes the Hunter group, leaving Runner at index 0.
        assertTrue(click(alex, 0, SHIFT_RIGHT).contains("Groups: 0 Runner, 49 Back"));

        click(alex, 49);
        // By now a single bot is left, as both this count and the removal count show.
        assertTrue(click(alex, 20).contains("Teleported 1 bot(s) to Alex."));
        click(alex, 24);
        // Slot 24 asks for confirmation; there slot 15 returns to the Bots page without removing
        // anything, and slot 11 removes every bot.
        assertTrue(click(alex, 15).contains("[menu] Bots:"));
        click(alex, 24);
        assertTrue(click(alex, 11).contains("Removed all bots (1)."));
        assertTrue(text(as(alex, "manhunt list")).contains("Bots: 0 (0 alive)"));
    }

    @Test
    void matchAndRulesButtonsActAsTheirCommands() {
        StandinPlayer alex = server.join("Alex", true);
        as(alex, "manhunt menu");
        click(alex, 10);
        String out = click(alex, 13);
        // Slot 13 of the match page pauses the hunt and relabels itself Resume; a second click
        // turns it back to Pause.
        assertTrue(out.contains("The hunt is paused.") && out.contains("13 Resume the hunt"), out);
        assertTrue(click(alex, 13).contains("13 Pause the hunt"));
        click(alex, 15);
        assertTrue(click(alex, 0).contains("Every bot now hunts Alex."));
        assertTrue(click(alex, 11).contains("No bots are waiting to start."));

        as(alex, "manhunt menu");
        click(alex, 12);
        click(alex, 1);
        click(alex, 4, SHIFT_LEFT);
        click(alex, 0);
        // The shift-left and left clicks on the rules page lead to a value of 25 for the setting
        // in slot 1.
        assertTrue(slot(alex, 1).contains("Value: 25"), slot(alex, 1));
        click(alex, 1, SHIFT_RIGHT);
        // These console queries read the values left after the shift-right click on slot 1.
        assertTrue(text(console("manhunt settings countdown")).contains("countdown: 0"));
        assertTrue(text(console("manhunt settings ringradius")).contains("ringradius: 10"));
        assertTrue(text(console("manhunt settings spawnmode")).contains("spawnmode: NORMAL"));
        // Slot 21 sets the ring point at the player's block centre, and a right click clears it.
        assertTrue(click(alex, 21).contains("Ring point set to 0.5 64.0 0.5 in world"));
        assertTrue(text(console("manhunt settings ringcenter")).contains("ringcenter: manual"));
        assertTrue(click(alex, 21, RIGHT).contains("Ring point cleared"));

        click(alex, 23);
        click(alex, 51);
        // Slot 51 on the player list opens a name dialog; the answer is added to the list as entry
        // 1.
        assertTrue(answer(alex, "Notch").contains("1 Notch"));
        assertTrue(text(console("manhunt players")).contains("Player list (off): Notch"));
    }

    @Test
    void dialogCancelAndRefusedAnswersGoBackAndQuitDropsTheDraft() {
        StandinPlayer alex = server.join("Alex", true);
        as(alex, "manhunt menu");
        click(alex, 14);
        click(alex, 11);
        // A null answer cancels, a blank one is refused, and 33 characters are refused as too
        // long; every one leaves the name at Terminator.
        for (String refused : new String[] {null, "   ", "x".repeat(33)}) {
            click(alex, 10);
            assertTrue(answer(alex, refused).contains("10 Name: Terminator,"), refused);
        }
        click(alex, 11);
        answer(alex, "Steve");
        click(alex, 11);
        // An empty skin answer resets the skin to the bot's name instead of being refused.
        assertTrue(answer(alex, "").contains("11 Skin: same as the name,"));
        click(alex, 10);
        answer(alex, "Hunter");
        // Quitting drops the unsent form, so after rejoining the form opens with its defaults
        // again.
        server.quit(alex);
        alex = server.join("Alex", true);
        as(alex, "manhunt menu");
        click(alex, 14);
        assertTrue(click(alex, 11).contains("10 Name: Terminator,"));
    }

    @Test
    void onlyOpPlayersOpenItAndStrayClicksAreCancelledButIgnored() {
        // The console cannot open a menu.
        assertTrue(text(console("manhunt menu")).contains("Only players can do this."));
        StandinPlayer bob = server.join("Bob", false);
        assertFalse(text(as(bob, "manhunt menu")).contains("[menu]"));
        // Bob, not an operator, gets no menu, so a click in his view is left uncancelled and
        // callEvent returns true.
        assertTrue(new InventoryClickEvent(bob.getOpenInventory(), 10, LEFT).callEvent());

        StandinPlayer alex = server.join("Alex", true);
        as(alex, "manhunt menu");
        InventoryView view = alex.getOpenInventory();
        assertEquals("", did(alex, () -> {
            // Raw slot 41 (27 + 14) is still cancelled by the menu, as is a drag; together with a
            // left click on slot 0, none of them sends the player a message.
            assertFalse(new InventoryClickEvent(view, 27 + 14, LEFT).callEvent());
            assertFalse(new InventoryDragEvent(view, Map.of(14, new ItemStack(Material.STONE))).callEvent());
            alex.click(0, LEFT);
        }));
    }
}
