// Stand-in for the Paper API: a scoreboard team; its colour tints its members' names and glowing outlines.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.format.NamedTextColor;

public interface Team {
    NamedTextColor color();
    void color(NamedTextColor color);
    /** An entry (player name or entity UUID string) is in at most one team: adding moves it here. */
    void addEntry(String entry);
    boolean removeEntry(String entry);
    Set<String> getEntries();
    /** Removes the team from its scoreboard. */
    void unregister();
}
