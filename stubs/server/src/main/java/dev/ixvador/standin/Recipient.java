// Stand-in for the Paper server: what a command sender (console, player, entity) keeps and prints of what reaches it.
package dev.ixvador.standin;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.TitlePart;

import org.bukkit.Bukkit;

interface Recipient extends Audience {
    /** Keeps the message as plain text ("[kind] text" unless kind is null, for chat); returns the text. */
    String record(String kind, Component message);

    /** How printed lines name this recipient ("console", "to Alex"); null when its messages are not printed. */
    String label();

    default void receive(String kind, Component message) {
        String text = record(kind, message);
        if (label() != null && Bukkit.getServer() instanceof StandinServer s) {
            s.print((kind == null ? "" : kind + " ") + label(), text);
        }
    }

    @Override default void sendMessage(Identity source, Component message, MessageType type) { receive(null, message); }
    @Override default void sendActionBar(Component message) { receive("actionbar", message); }
    @Override default void showBossBar(BossBar bar) { receive("bossbar", bar.name()); }

    /** A title arrives as its parts (subtitle, then title), also through a forwarding audience. */
    @Override
    default <T> void sendTitlePart(TitlePart<T> part, T value) {
        if (value instanceof Component c && !Text.plain(c).isEmpty()) receive(part == TitlePart.TITLE ? "title" : "subtitle", c);
    }
}
