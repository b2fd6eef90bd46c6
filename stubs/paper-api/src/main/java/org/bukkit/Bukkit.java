// Stand-in for the Paper API: the static facade over the one running Server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Set once by the server at start; null clears it when that server stops (so a later one may set its own). */
    public static void setServer(Server server) {
        // Unlike Bukkit, which logs a line naming the server and its version when the server is
        // set, this stub stores the server without logging anything.
        if (server != null && Bukkit.server != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        Bukkit.server = server;
    }

    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static int getCurrentTick() { return server.getCurrentTick(); }
    public static World getWorld(UUID id) { return server.getWorld(id); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static Advancement getAdvancement(NamespacedKey key) { return server.getAdvancement(key); }
    public static int broadcast(Component message) { return server.broadcast(message); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }

    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static PlayerProfile createProfile(UUID id, String name) { return server.createProfile(id, name); }
}
