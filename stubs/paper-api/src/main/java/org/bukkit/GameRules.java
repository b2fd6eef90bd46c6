// Stand-in for the Paper API: the game rules the project reads (all default to true in the game).
package org.bukkit;

public final class GameRules {
    public static final GameRule<Boolean> PVP = new GameRule<>("pvp", Boolean.class);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION =
            new GameRule<>("natural_health_regeneration", Boolean.class);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>("show_death_messages", Boolean.class);

    private GameRules() {}
}
