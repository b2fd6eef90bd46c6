// Stand-in for the Paper API: a player profile (Bukkit's view).
package org.bukkit.profile;

public interface PlayerProfile {
}
