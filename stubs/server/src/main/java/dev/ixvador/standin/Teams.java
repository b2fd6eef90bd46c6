// Stand-in for the Paper server: the main scoreboard's teams (an entry belongs to at most one team).
package dev.ixvador.standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class Teams implements Scoreboard {
    private final Map<String, Team> teams = new LinkedHashMap<>();

    @Override public Team getTeam(String name) { return teams.get(name); }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new Team() {
            private final Set<String> entries = new LinkedHashSet<>();
            private NamedTextColor color;

            @Override public NamedTextColor color() { return color; }
            @Override public void color(NamedTextColor color) { this.color = color; }
            @Override public boolean removeEntry(String entry) { return entries.remove(entry); }
            @Override public Set<String> getEntries() { return Set.copyOf(entries); }
            // After unregister this team still answers calls, while a Bukkit team throws
            // IllegalStateException on any later use.
            @Override public void unregister() { teams.remove(name, this); }

            @Override
            public void addEntry(String entry) {
                for (Team t : teams.values()) t.removeEntry(entry);
                entries.add(entry);
            }
        };
        teams.put(name, team);
        return team;
    }

    /** " team <name> <colour>" of the team an entry is in, or "" when it is in none. */
    String teamOf(String entry) {
        for (Map.Entry<String, Team> t : teams.entrySet())
            if (t.getValue().getEntries().contains(entry)) return " team " + t.getKey() + " " + t.getValue().color();
        return "";
    }
}
