package dev.ixvador;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Mannequin;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Bot skins from player names, through the Mojang stand-in (it knows Alex, Steve and Notch). */
class SkinTest extends PluginTest {
    private static final Pattern PROFILE_NAME = Pattern.compile("\"profileName\"\\s*:\\s*\"(\\w+)\"");

    Mannequin body(String name) {
        return server.world().getEntitiesByClass(Mannequin.class).stream()
                .filter(b -> b.getName().equals(name)).findFirst().orElse(null);
    }

    /** Whose skin the body's profile carries: the profile name inside its textures, or "none". */
    String wearing(String bot) {
        for (ProfileProperty p : body(bot).getProfile().properties()) {
            if (!p.getName().equals("textures")) continue;
            Matcher m = PROFILE_NAME.matcher(new String(Base64.getDecoder().decode(p.getValue()), StandardCharsets.UTF_8));
            return m.find() ? m.group(1) : "?";
        }
        return "none";
    }

    /** Runs a console line and ticks until the console got the text (skins arrive off the main thread). */
    void consoleUntil(String line, String expected) {
        console(line);
        tickUntil(() -> text(server.getConsoleSender().received()).contains(expected), 2000, expected);
    }

    @Test
    void createWearsThePlayersSkin() {
        consoleUntil("manhunt create Hunter 1 skin Alex", "Created 1 bot(s) named Hunter.");
        assertEquals("Alex", wearing("Hunter"));
    }

    @Test
    void skinCommandChangesIt() {
        consoleUntil("manhunt create Hunter 1 skin Alex", "Created 1 bot(s)");
        consoleUntil("manhunt skin Hunter Steve", "Hunter now has the skin of Steve.");
        assertEquals("Steve", wearing("Hunter"));
    }

    @Test
    void unknownNameFailsForSkinButStillCreates() {
        consoleUntil("manhunt create Hunter 1 skin Nobodyhere", "Created 1 bot(s) named Hunter.");
        consoleUntil("manhunt skin Hunter Nobodyhere", "Could not get the skin of Nobodyhere.");
        // Its own look stays: the MineSkin placeholder (the fallback setting is on by default).
        assertEquals("mineskin", wearing("Hunter"));
    }

    @Test
    void secondLookupComesFromTheCacheFile() throws Exception {
        consoleUntil("manhunt create Hunter 1 skin Notch", "Created 1 bot(s)");
        int asked = MOJANG.lookups("Notch");
        restart();
        consoleUntil("manhunt create Other 1 skin Notch", "Created 1 bot(s) named Other.");
        assertEquals("Notch", wearing("Other"));
        assertEquals(asked, MOJANG.lookups("Notch"));
    }
}
