// Stand-in for the Paper server: components as the plain text the console shows (the game's English for its own keys).
package dev.ixvador.standin;

import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

final class Text {
    /** The game's English text of the translation keys the server and the plugin send. */
    private static final Map<String, String> EN = Map.ofEntries(
            Map.entry("commands.list.players", "There are %s of a max of %s players online: %s"),
            Map.entry("multiplayer.player.joined", "%s joined the game"),
            Map.entry("multiplayer.player.left", "%s left the game"),
            Map.entry("chat.type.text", "<%s> %s"),
            Map.entry("death.attack.generic", "%1$s died"),
            Map.entry("death.attack.generic.player", "%1$s died because of %2$s"),
            Map.entry("death.attack.genericKill", "%1$s was killed"),
            Map.entry("death.attack.player", "%1$s was slain by %2$s"),
            Map.entry("death.attack.mob", "%1$s was slain by %2$s"),
            Map.entry("death.attack.arrow", "%1$s was shot by %2$s"),
            Map.entry("death.attack.trident", "%1$s was impaled by %2$s"),
            Map.entry("death.attack.fall", "%1$s hit the ground too hard"),
            Map.entry("death.attack.fall.player", "%1$s hit the ground too hard while trying to escape %2$s"),
            Map.entry("death.attack.explosion", "%1$s blew up"),
            Map.entry("death.attack.explosion.player", "%1$s was blown up by %2$s"),
            Map.entry("death.attack.fireworks", "%1$s went off with a bang"),
            Map.entry("death.attack.lava", "%1$s tried to swim in lava"),
            Map.entry("death.attack.lava.player", "%1$s tried to swim in lava to escape %2$s"),
            Map.entry("death.attack.inFire", "%1$s went up in flames"),
            Map.entry("death.attack.onFire", "%1$s burned to death"),
            Map.entry("death.attack.drown", "%1$s drowned"),
            Map.entry("death.attack.drown.player", "%1$s drowned while trying to escape %2$s"),
            Map.entry("death.attack.outOfWorld", "%1$s fell out of the world"),
            Map.entry("death.attack.inWall", "%1$s suffocated in a wall"),
            Map.entry("death.attack.magic", "%1$s was killed by magic"),
            Map.entry("death.attack.indirectMagic", "%1$s was killed by %2$s using magic"),
            Map.entry("death.attack.starve", "%1$s starved to death"));
    /**
     * Only %s and %n$s count as placeholders here, whereas the game's formatter also turns %% into
     * a single percent sign.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?s");
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.builder().flattener(
            ComponentFlattener.basic().toBuilder().complexMapper(TranslatableComponent.class, Text::translate)
                    .mapper(TextComponent.class, Text::withLink).build()).build();

    private Text() {}

    static String plain(Component c) { return c == null ? "" : PLAIN.serialize(c); }

    static boolean knows(String key) { return EN.containsKey(key); }

    /** "zombified_piglin" as "Zombified Piglin". */
    static String titleCase(String snake) {
        StringBuilder b = new StringBuilder();
        for (String w : snake.split("_")) {
            b.append(b.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    /** A text that opens a link when clicked, with the link after it: "[Download] <https://...>". */
    private static String withLink(TextComponent c) {
        ClickEvent click = c.clickEvent();
        return click != null && click.action() == ClickEvent.Action.OPEN_URL ? c.content() + " <" + click.value() + ">" : c.content();
    }

    /** A known key in English with its arguments in place; an unknown one as its fallback, else key(arguments). */
    private static void translate(TranslatableComponent c, Consumer<Component> out) {
        String format = EN.get(c.key());
        if (format == null && c.fallback() != null) format = c.fallback();
        if (format == null && c.key().startsWith("entity.minecraft.")) format = titleCase(c.key().substring(17));
        // A key that is unknown, has no fallback and is no entity name comes out with its
        // arguments, e.g. "foo(a, b)", where Adventure's basic flattener would print the key
        // alone.
        if (format == null) {
            format = c.key() + (c.arguments().isEmpty() ? "" : "(" + "%s, ".repeat(c.arguments().size() - 1) + "%s)");
        }
        Matcher m = ARG.matcher(format);
        int at = 0, next = 0;
        while (m.find()) {
            out.accept(Component.text(format.substring(at, m.start())));
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (i < c.arguments().size()) out.accept(c.arguments().get(i).asComponent());
            at = m.end();
        }
        out.accept(Component.text(format.substring(at)));
    }
}
