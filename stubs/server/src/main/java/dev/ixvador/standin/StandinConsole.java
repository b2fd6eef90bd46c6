// Stand-in for the Paper server: the console, which has every permission; what reaches it prints as "[console] ...".
package dev.ixvador.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

public final class StandinConsole implements ConsoleCommandSender, Recipient {
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Override public String getName() { return "CONSOLE"; }
    @Override public Component name() { return Component.text("CONSOLE"); }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public String label() { return "console"; }

    @Override
    public String record(String kind, Component message) {
        String text = Text.plain(message);
        received.add(kind == null ? text : "[" + kind + "] " + text);
        return text;
    }

    /** What reached the console as plain text, oldest first. */
    public List<String> received() { return received; }
}
