// Stand-in for the Paper API: the running server, implemented by the stand-in server.
package org.bukkit;

import com.destroystokyo.paper.entity.ai.MobGoals;
import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.advancement.Advancement;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Declares only a small subset of the methods of Paper's Server interface, so code built against
 * this stub can call no other server methods.
 */
public interface Server {
    String getMinecraftVersion();
    int getCurrentTick();
    World getWorld(UUID id);
    World getWorld(String name);
    List<World> getWorlds();
    int getMaxPlayers();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    Entity getEntity(UUID id);
    Advancement getAdvancement(NamespacedKey key);
    /** Sends the message to every online player and the console; the number of players reached. */
    int broadcast(Component message);
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    ConsoleCommandSender getConsoleSender();
    MobGoals getMobGoals();
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    ScoreboardManager getScoreboardManager();
    PlayerProfile createProfile(UUID id, String name);
}
