// Stand-in for the Paper API: the server's scoreboards, implemented by the stand-in server.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
