/*
 * Serves server-wide lookups, item factories and scheduling for the platform layer, wrapping
 * Bukkit results in platform types. The constructor also publishes the plugin to a static field
 * that package code reads through plugin(). Scheduling always runs under the plugin handed in, so
 * tasks belong to that plugin.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.FireworkShape;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameServer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.ItemType;
import dev.ixvador.platform.ScheduledTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Server-wide lookups of worlds, players and entities, item factories, plus the
 * server-wide scheduler.
 *
 * @see GamePlayer
 */
public final class PaperServer implements GameServer {

    /**
     * Static so package classes can reach the plugin without holding an instance; volatile so a
     * write made during construction is seen from other threads. Each new instance overwrites it.
     */
    private static volatile Plugin current;

    private final Plugin plugin;

    public PaperServer(Plugin plugin) {
        this.plugin = plugin;
        current = plugin;
    }

    /** The plugin given to the latest instance, or {@code null} before one is created. */
    static Plugin plugin() { return current; }

    @Override
    public int currentTick() { return Bukkit.getCurrentTick(); }

    @Override
    public GameWorld world(UUID id) { return PaperWorld.of(Bukkit.getWorld(id)); }

    @Override
    public GameWorld world(String name) { return PaperWorld.of(Bukkit.getWorld(name)); }

    @Override
    public int maxPlayers() { return Bukkit.getMaxPlayers(); }

    /**
     * Takes the first loaded world; with no worlds loaded getFirst throws NoSuchElementException.
     */
    @Override
    public GameWorld defaultWorld() { return PaperWorld.of(Bukkit.getWorlds().getFirst()); }

    @Override
    public List<GameWorld> worlds() {
        List<GameWorld> out = new ArrayList<>();
        for (org.bukkit.World w : Bukkit.getWorlds()) {
            out.add(PaperWorld.of(w));
        }
        return out;
    }

    @Override
    public Collection<? extends GamePlayer> onlinePlayers() {
        // Returns a new list, so later joins and quits do not change it.
        List<GamePlayer> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            out.add(PaperEntities.of(p));
        }
        return out;
    }

    @Override
    public GamePlayer player(UUID id) { return PaperEntities.of(Bukkit.getPlayer(id)); }

    /**
     * Name lookup is exact, with no prefix matching.
     */
    @Override
    public GamePlayer player(String name) { return PaperEntities.of(Bukkit.getPlayerExact(name)); }

    @Override
    public GameEntity entity(UUID id) { return PaperEntities.of(Bukkit.getEntity(id)); }

    @Override
    public boolean hasAdvancement(String key) {
        // An unparsable key gives null and therefore false rather than an exception.
        NamespacedKey k = NamespacedKey.fromString(key);
        return k != null && Bukkit.getAdvancement(k) != null;
    }

    @Override
    public GameItem newItem(ItemType type, int amount) { return PaperItems.of(new ItemStack(PaperItems.material(type), amount)); }

    @Override
    public GameItem emptyItem() { return PaperItems.of(ItemStack.empty()); }

    /**
     * Colours are packed 0xRRGGBB ints; fromRGB rejects values above 0xFFFFFF. The shape converts
     * by constant name, and flight becomes the rocket's power.
     */
    @Override
    public GameItem newFireworkRocket(int flight, FireworkShape shape, int... colors) {
        ItemStack rocket = new ItemStack(Material.FIREWORK_ROCKET);
        org.bukkit.Color[] bukkitColors = new org.bukkit.Color[colors.length];
        for (int i = 0; i < colors.length; i++) {
            bukkitColors[i] = org.bukkit.Color.fromRGB(colors[i]);
        }
        rocket.editMeta(FireworkMeta.class, meta -> {
            meta.addEffect(FireworkEffect.builder()
                    .with(FireworkEffect.Type.valueOf(shape.name()))
                    .withColor(bukkitColors)
                    .build());
            meta.setPower(flight);
        });
        return PaperItems.of(rocket);
    }

    @Override
    public GameItem deserializeItem(byte[] data) { return PaperItems.of(ItemStack.deserializeBytes(data)); }

    @Override
    public void broadcast(Component message) { Bukkit.broadcast(message); }

    @Override
    public void runNextTick(Runnable task) { Bukkit.getScheduler().runTask(plugin, task); }

    @Override
    public void runLater(Runnable task, long delayTicks) { Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks); }

    /**
     * The task runs off the main thread, repeating every periodTicks after the first delay; the
     * returned handle cancels it through the Bukkit task.
     */
    @Override
    public ScheduledTask runTimerAsync(Runnable task, long delayTicks, long periodTicks) {
        BukkitTask t = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
        return t::cancel;
    }
}
