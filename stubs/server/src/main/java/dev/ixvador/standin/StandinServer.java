// Stand-in for the Paper server: flat worlds, players, the scheduler, events, commands and plugin loading.
package dev.ixvador.standin;

import com.destroystokyo.paper.entity.ai.MobGoals;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.destroystokyo.paper.event.server.ServerExceptionEvent;
import com.destroystokyo.paper.exception.ServerPluginException;
import com.destroystokyo.paper.profile.CraftPlayerProfile;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.SimpleLifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server. For tests: {@code new StandinServer(dir)}, {@link #load} a plugin jar or classes folder,
 * {@link #tick(int)} by hand, {@link #join}/{@link #quit} players, {@link #command} as the console or a player,
 * read what a sender received ({@link StandinConsole#received()}, {@link StandinEntity#received()}), {@link #stop}.
 */
public final class StandinServer implements Server {
    private static final Logger LOG = Logger.getLogger("Server");

    private final File dir;
    private final List<StandinWorld> worlds;
    private final StandinWorld world;
    private final Map<UUID, StandinPlayer> players = new LinkedHashMap<>();
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinPluginManager plugins = new StandinPluginManager(this);
    private final StandinConsole console = new StandinConsole();
    private final Teams scoreboard = new Teams();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** Each permission's default ("true", "false", "op", "not op"); an unknown one is "op". */
    private final Map<String, String> permissions = new HashMap<>(Map.of("minecraft.command.list", "true"));
    private final Map<NamespacedKey, Advancement> advancements = new HashMap<>();
    private final Queue<Runnable> queued = new ConcurrentLinkedQueue<>();
    private volatile PrintStream out;
    private volatile int tick;
    private boolean reporting;

    /** Starts the server in dir (the plugins' folders go under dir/plugins) and makes it the Bukkit server. */
    public StandinServer(File dir) {
        this.dir = dir;
        this.worlds = List.of(new StandinWorld(this, "world", World.Environment.NORMAL), new StandinWorld(this, "world_nether",
                World.Environment.NETHER), new StandinWorld(this, "world_the_end", World.Environment.THE_END));
        this.world = worlds.getFirst();
        for (String k : List.of("story/enter_the_nether", "story/enter_the_end")) {
            NamespacedKey key = NamespacedKey.minecraft(k);
            advancements.put(key, () -> key);
        }
        dispatcher.getRoot().addChild(Commands.literal("list")
                .requires(s -> s.getSender().hasPermission("minecraft.command.list"))
                .executes(c -> {
                    List<Component> names = new ArrayList<>();
                    for (Player p : players.values()) names.add(p.displayName());
                    Component list = Component.join(JoinConfiguration.commas(true), names);
                    c.getSource().getSender().sendMessage(Component.translatable("commands.list.players",
                            Component.text(names.size()), Component.text(getMaxPlayers()), list));
                    return names.size();
                }).build());
        Bukkit.setServer(this);
    }

    // ---- host side ----

    /** Prints the lines that reach players and the console to this stream (nothing is printed while null). */
    public void out(PrintStream out) { this.out = out; }

    synchronized void print(String who, String text) {
        if (out != null) for (String line : text.split("\n", -1)) out.println("[" + who + "] " + line);
    }

    /**
     * Loads a plugin from its jar or classes folder: meta and permissions from paper-plugin.yml (or plugin.yml),
     * data folder plugins/(name), then constructs, enables it and fires the COMMANDS lifecycle event.
     */
    public JavaPlugin load(File path) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[]{path.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("paper-plugin.yml");
        if (descriptor == null) descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IOException("No paper-plugin.yml or plugin.yml in " + path);
        Map<String, Object> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        }
        PluginMeta meta = new Meta(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                String.valueOf(yml.get("main")), (String) yml.get("description"));
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> permissions.put(String.valueOf(k).toLowerCase(Locale.ROOT), v instanceof Map<?, ?> m
                    && m.get("default") != null ? String.valueOf(m.get("default")).toLowerCase(Locale.ROOT) : "op"));
        }
        JavaPlugin.prepare(this, meta, new File(new File(dir, "plugins"), meta.getName()), path);
        Class<?> main = Class.forName(meta.getMainClass(), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugins.add(plugin);
        plugin.onLoad();
        plugins.enablePlugin(plugin);
        if (plugin.isEnabled()) {
            ((SimpleLifecycleEventManager<?>) plugin.getLifecycleManager()).fire(LifecycleEvents.COMMANDS,
                    ReloadableRegistrarEvent.of(Commands.of(dispatcher), ReloadableRegistrarEvent.Cause.INITIAL));
        }
        return plugin;
    }

    private record Meta(String getName, String getVersion, String getMainClass, String getDescription) implements PluginMeta {
    }

    /** One game tick: queued host work, the scheduler's due tasks, then every entity. */
    public void tick() {
        tick++;
        for (Runnable r; (r = queued.poll()) != null; ) r.run();
        scheduler.tick(tick);
        for (StandinWorld w : worlds) w.tick();
    }

    /** A player joins at the world spawn (PlayerJoinEvent; the join message goes to everyone). */
    public StandinPlayer join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        StandinPlayer p = new StandinPlayer(world, name, op);
        players.put(p.getUniqueId(), p);
        world.add(p);
        PlayerJoinEvent event = new PlayerJoinEvent(p, Component.translatable("multiplayer.player.joined", NamedTextColor.YELLOW,
                p.displayName()));
        event.callEvent();
        if (event.joinMessage() != null) broadcast(event.joinMessage());
        return p;
    }

    /** The player leaves (PlayerQuitEvent; the quit message goes to everyone left). */
    public void quit(StandinPlayer p) {
        if (!players.containsKey(p.getUniqueId())) return;
        PlayerQuitEvent event = new PlayerQuitEvent(p, Component.translatable("multiplayer.player.left", NamedTextColor.YELLOW,
                p.displayName()));
        event.callEvent();
        p.closeInventory();
        players.remove(p.getUniqueId());
        p.online = false;
        p.remove(EntityRemoveEvent.Cause.UNLOAD);
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    /**
     * Runs a typed line as the sender: PlayerCommandPreprocessEvent (players) or ServerCommandEvent first, a
     * cancelled one stops it; then the command tree. A syntax error goes back to the sender. False when it did not run.
     */
    public boolean command(CommandSender sender, String line) {
        line = line.startsWith("/") ? line.substring(1) : line;
        if (sender instanceof Player p) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, "/" + line);
            if (!event.callEvent()) return false;
            line = event.getMessage().substring(1);
        } else {
            ServerCommandEvent event = new ServerCommandEvent(sender, line);
            if (!event.callEvent()) return false;
            line = event.getCommand();
        }
        Entity executor = sender instanceof Entity e ? e : null;
        try {
            Location at = executor != null ? executor.getLocation() : world.getSpawnLocation();
            dispatcher.execute(line, new Source(at, sender, executor));
            return true;
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Command exception: /" + line, e);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command", NamedTextColor.RED));
        }
        return false;
    }

    private record Source(Location getLocation, CommandSender getSender, Entity getExecutor) implements CommandSourceStack {}

    /** Whether a command of that name is registered. */
    public boolean isCommand(String name) { return dispatcher.getRoot().getChild(name) != null; }

    /** A server list ping: PaperServerListPingEvent with the online players as its sample; the event as it ended. */
    public PaperServerListPingEvent ping() {
        PaperServerListPingEvent event = new PaperServerListPingEvent(Component.text("A Minecraft Server"), players.size(),
                getMaxPlayers());
        for (Player p : players.values()) {
            event.getListedPlayers().add(new PaperServerListPingEvent.ListedPlayerInfo(p.getName(), p.getUniqueId()));
        }
        event.callEvent();
        return event;
    }

    /** Disables the plugins (last loaded first), lets the players go, stops the tasks and clears the Bukkit server. */
    public void stop() {
        List<org.bukkit.plugin.Plugin> loaded = new ArrayList<>(List.of(plugins.getPlugins()));
        for (int i = loaded.size() - 1; i >= 0; i--) plugins.disablePlugin(loaded.get(i));
        for (StandinPlayer p : List.copyOf(players.values())) quit(p);
        scheduler.shutdown();
        Bukkit.setServer(null);
    }

    /** Operators have every permission; others those whose default is true (or not op). */
    boolean hasPermission(String name, boolean op) {
        String d = permissions.getOrDefault(name.toLowerCase(Locale.ROOT), "op");
        return op || d.equals("true") || d.equals("not op") || d.equals("!op");
    }

    /** Logs an exception caught from plugin code and fires ServerExceptionEvent for it. */
    void report(String message, Throwable e, org.bukkit.plugin.Plugin plugin) {
        LOG.log(Level.SEVERE, message, e);
        if (plugin == null || reporting) return;
        reporting = true;
        try {
            new ServerExceptionEvent(new ServerPluginException(message, e, plugin)).callEvent();
        } finally {
            reporting = false;
        }
    }

    /** The overworld ("world"; also "world_nether" and "world_the_end"). */
    public StandinWorld world() { return world; }

    StandinWorld world(World.Environment environment) {
        return worlds.stream().filter(w -> w.getEnvironment() == environment).findFirst().orElseThrow();
    }
    public StandinPlayer player(String name) { return (StandinPlayer) getPlayerExact(name); }

    // ---- Server ----

    @Override public String getMinecraftVersion() { return "1.21.11"; }
    @Override public int getCurrentTick() { return tick; }
    @Override
    public World getWorld(UUID id) { return worlds.stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null); }

    @Override
    public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }

    @Override public List<World> getWorlds() { return List.copyOf(worlds); }
    @Override public int getMaxPlayers() { return 20; }
    @Override public Collection<StandinPlayer> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public Player getPlayer(UUID id) { return players.get(id); }

    @Override
    public Player getPlayerExact(String name) {
        for (StandinPlayer p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public Entity getEntity(UUID id) {
        for (StandinWorld w : worlds) {
            StandinEntity e = w.entities.get(id);
            if (e != null && !e.removed) return e;
        }
        return null;
    }

    @Override public Advancement getAdvancement(NamespacedKey key) { return advancements.get(key); }

    /** To every player and the console; printed once as "[broadcast] ...". */
    @Override
    public int broadcast(Component message) {
        for (StandinPlayer p : players.values()) p.record(null, message);
        print("broadcast", console.record(null, message));
        return players.size();
    }

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public StandinConsole getConsoleSender() { return console; }
    @Override public MobGoals getMobGoals() { return StandinMob.GOALS; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandinInventory(owner, size, InventoryType.CHEST, title);
    }

    @Override public ScoreboardManager getScoreboardManager() { return () -> scoreboard; }
    @Override public PlayerProfile createProfile(UUID id, String name) { return new CraftPlayerProfile(id, name); }
}
