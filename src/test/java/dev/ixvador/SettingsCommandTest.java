/*
 * Checks the settings command against config.yml and the live bots. It covers listing, reading and
 * changing keys, how refused values are reported, how out-of-range values are clamped, picking up
 * hand edits on reload, and language files. Files are read and written under plugins/Manhunt in
 * each test's temporary server folder. restart() is used when a language file has to be merged at
 * load time.
 */
package dev.ixvador;

import dev.ixvador.standin.StandinPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Mannequin;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Settings: list, show, change with validation and side effects; reload; language choice and upgrade. */
class SettingsCommandTest extends PluginTest {
    Path folder() {
        // The plugin's data folder, under the test's temporary server directory.
        return dir.resolve("plugins/Manhunt");
    }

    List<Mannequin> bots() {
        StandinPlayer alex = server.join("Alex", true);
        as(alex, "manhunt create Hunter 2");
        // Waits for "Created" anywhere in Alex's messages; creation finishes off the main thread.
        tickUntil(() -> text(alex.received()).contains("Created"), 1000, "bots created");
        // A copy of the bots alive now, so later changes are checked on these same entities.
        return List.copyOf(server.world().getEntitiesByClass(Mannequin.class));
    }

    @Test
    void settingsListShowAndChangeWithSideEffects() throws Exception {
        List<Mannequin> bots = bots();
        String list = text(console("manhunt settings"));
        // Each listed setting shows its short key, its value and, in brackets, its path in
        // config.yml.
        assertTrue(list.contains("bothealth: 20 (bots.max-health)") && list.contains("nametag: true (appearance.show-name-tag)"), list);
        assertTrue(text(console("manhunt settings bothealth")).contains("bothealth: 20"));

        assertTrue(text(console("manhunt settings bothealth 8")).contains("bothealth set to 8."));
        assertTrue(text(console("manhunt settings nametag false")).contains("nametag set to false."));
        // Changes reach bots already in the world: a lower max health also lowers current health
        // to 8, and the name tag is hidden.
        for (Mannequin b : bots) {
            assertEquals(8.0, b.getAttribute(Attribute.MAX_HEALTH).getBaseValue());
            assertEquals(8.0, b.getHealth());
            assertFalse(b.isCustomNameVisible());
        }
        String config = Files.readString(folder().resolve("config.yml"));
        // The new values are also saved, under their config paths.
        assertTrue(config.contains("max-health: 8.0") && config.contains("show-name-tag: false"), config);
    }

    @Test
    void refusedValuesReplyWithTheReasonAndChangeNothing() throws Exception {
        // Saved first, so the test can prove that none of the refused commands touched the file.
        String before = Files.readString(folder().resolve("config.yml"));
        assertTrue(text(console("manhunt settings nosuchkey")).contains("Unknown setting: nosuchkey."));
        assertTrue(text(console("manhunt settings nosuchkey 3")).contains("Unknown setting: nosuchkey."));
        assertTrue(text(console("manhunt settings bothealth abc"))
                .contains("Invalid value for bothealth: use a number from 1.0 to 500.0."));
        assertTrue(text(console("manhunt settings countdown soon")).contains("Invalid value for countdown:"));
        assertTrue(text(console("manhunt settings respawn maybe")).contains("Invalid value for respawn:"));
        assertTrue(text(console("manhunt settings pathmode fast")).contains("Invalid value for pathmode: use one of:"));
        // A bad colour rejects the whole line, so the switch is not applied either.
        assertTrue(text(console("manhunt settings glowhunters true mauve")).contains("Invalid value for glowhunterscolor"));
        assertTrue(text(console("manhunt settings glowhunters maybe gold")).contains("Invalid value for glowhunters:"));
        assertTrue(text(console("manhunt settings glowhunterscolor")).contains("glowhunterscolor: red"));
        assertEquals(before, Files.readString(folder().resolve("config.yml")));

        // Out of range is clamped, auto is the automatic ring radius, and a glow colour comes with its switch.
        assertTrue(text(console("manhunt settings countdown 99999")).contains("countdown set to 600."));
        assertTrue(text(console("manhunt settings ringradius auto")).contains("ringradius set to 0."));
        assertTrue(text(console("manhunt settings glowhunters true gold")).contains("glowhunters set to true."));
        assertTrue(text(console("manhunt settings glowhunterscolor")).contains("glowhunterscolor: gold"));
    }

    @Test
    void reloadPicksUpTheEditedConfig() throws Exception {
        List<Mannequin> bots = bots();
        Path config = folder().resolve("config.yml");
        // Only the file is changed here; the running plugin sees the new value after the reload.
        Files.writeString(config, Files.readString(config).replace("max-health: 20.0", "max-health: 6.0"));
        assertTrue(text(console("manhunt reload")).contains("Reloaded (language: en)."));
        assertTrue(text(console("manhunt settings bothealth")).contains("bothealth: 6"));
        // The reload also applies to the bots already spawned.
        for (Mannequin b : bots) assertEquals(6.0, b.getHealth());
    }

    @Test
    void languageChoiceSwitchesTheTexts() throws Exception {
        // The owner's own texts in lang/ go over the bundled translation.
        Files.writeString(folder().resolve("lang/pt-br.yml"), "version: 5\nprefix: '[MH] '\npause:\n  not-paused: Nada a retomar.\n");
        // The reply uses the owner's prefix, while the rest of the sentence comes from the bundled
        // pt-br texts.
        assertTrue(text(console("manhunt settings language pt-br")).contains("[MH] language definido como pt-br."));
        assertTrue(text(console("manhunt resume")).contains("[MH] Nada a retomar."));
        // This key is not in the owner's file, so its text comes from the bundled translation.
        assertTrue(text(console("manhunt start")).contains("[MH] Nenhum bot está esperando para começar."));
        // An unknown code is refused, and the reply lists the languages that exist.
        assertTrue(text(console("manhunt settings language xx")).contains("use um destes: en, fr, pt-br, ru, zh-cn."));
        // The choice is saved in config.yml.
        assertTrue(Files.readString(folder().resolve("config.yml")).contains("language: pt-br"));
    }

    @Test
    void olderLanguageFileIsMergedUpKeepingTheOwnersTexts() throws Exception {
        // A version 3 file standing in for an owner's older copy, with one changed text and one
        // option description.
        Path en = folder().resolve("lang/en.yml");
        Files.writeString(en, "version: 3\npause:\n  not-paused: Nothing to resume, boss.\n"
                + "options:\n  silentdeaths:\n    description: my own text\n");
        // A restart loads the plugin again, which is when the older file is merged.
        restart();
        assertTrue(text(console("manhunt resume")).contains("Nothing to resume, boss."));
        assertTrue(text(console("manhunt pause")).contains("The hunt is paused."), "new texts come from the bundle");
        String merged = Files.readString(en);
        assertTrue(merged.contains("version: 5") && !merged.contains("my own text"), "a text reset since v3 takes the new one");
        // The file as it was before merging is kept under lang/old, named with its old version.
        assertTrue(Files.readString(folder().resolve("lang/old/en-v3.yml")).contains("Nothing to resume, boss."));
    }
}
