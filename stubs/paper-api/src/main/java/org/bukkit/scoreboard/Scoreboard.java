// Stand-in for the Paper API: a scoreboard and its teams, implemented by the stand-in server.
package org.bukkit.scoreboard;

public interface Scoreboard {
    /** The team of that name, or null. */
    Team getTeam(String name);
    /** Throws IllegalArgumentException when a team of that name exists. */
    Team registerNewTeam(String name);
}
