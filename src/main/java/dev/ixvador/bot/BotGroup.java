/*
 * Holds the settings shared by a named group of bots: its role, whether it tracks players, which
 * other groups are enemies, an optional set of allowed mob targets and a spawn location. Enemy
 * names are stored lowercased, so enemy checks ignore case.
 */
package dev.ixvador.bot;

import dev.ixvador.platform.EntityKind;
import dev.ixvador.util.Vec3;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** A named group of bots sharing behavior, targeting and spawn settings. */
public final class BotGroup {
    private final String name;
    /**
     * New groups start as HUNTER, and setRole(null) falls back to the same default instead of
     * storing null.
     */
    private Modes.BotRole role = Modes.BotRole.HUNTER;
    private boolean trackPlayers = true;
    private final Set<String> enemies = new LinkedHashSet<>();
    private Set<EntityKind> allowedMobTargets;
    private Vec3 spawnpoint;
    private String spawnWorld;

    public BotGroup(String name) {
        this.name = name;
    }

    public String name() { return name; }

    public Modes.BotRole role() { return role; }
    public void setRole(Modes.BotRole role) { this.role = role == null ? Modes.BotRole.HUNTER : role; }

    public boolean trackPlayers() { return trackPlayers; }
    public void setTrackPlayers(boolean track) { this.trackPlayers = track; }

    /**
     * Callers get a read-only view and must use addEnemy or removeEnemy to change the set.
     */
    public Set<String> enemies() { return Collections.unmodifiableSet(enemies); }
    /**
     * Lowercasing with Locale.ROOT makes addEnemy("Red") followed by isEnemy("RED") true. A null
     * name throws here, while isEnemy(null) returns false.
     */
    public void addEnemy(String group) { enemies.add(group.toLowerCase(Locale.ROOT)); }
    public void removeEnemy(String group) { enemies.remove(group.toLowerCase(Locale.ROOT)); }
    public boolean isEnemy(String other) {
        return other != null && enemies.contains(other.toLowerCase(Locale.ROOT));
    }

    public Set<EntityKind> allowedMobTargets() { return allowedMobTargets; }
    public void setAllowedMobTargets(Set<EntityKind> types) {
        // The caller's set is copied, so later edits to it do not reach the group. Null stays null
        // instead of becoming an empty set.
        this.allowedMobTargets = types == null ? null : new LinkedHashSet<>(types);
    }

    public Vec3 spawnpoint() { return spawnpoint; }
    public String spawnWorld() { return spawnWorld; }
    /**
     * World name and position are always replaced together, so the pair cannot come from two
     * different calls.
     */
    public void setSpawnpoint(String world, Vec3 pos) {
        this.spawnWorld = world;
        this.spawnpoint = pos;
    }
}
