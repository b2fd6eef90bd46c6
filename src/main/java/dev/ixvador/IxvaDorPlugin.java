/*
 * Paper plugin entry point that also serves as the platform bridge for the shared core. Field
 * initializers build the server wrapper, the YAML helper and the core in that order. onEnable
 * binds the platform and Paper lookups, then hands control to core.enable(), which calls back
 * services(), start() and started() in turn. services() creates the menu screens and mob goals,
 * start() registers them as listeners along with the command tree, and started() schedules the
 * per-tick core tick and starts metrics. onDisable stops the tick task and metrics before the core
 * shuts down.
 */
package dev.ixvador;

import dev.ixvador.command.ManhuntCommand;
import dev.ixvador.debug.AimDebug;
import dev.ixvador.debug.DebugRenderer;
import dev.ixvador.fidelity.DeathMessages;
import dev.ixvador.fidelity.GlowService;
import dev.ixvador.fidelity.TabListService;
import dev.ixvador.host.ManhuntPlatform;
import dev.ixvador.host.PlatformServices;
import dev.ixvador.listener.BotEntityListener;
import dev.ixvador.listener.MobTargetGoals;
import dev.ixvador.listener.UpdateNotifyListener;
import dev.ixvador.listener.WorldPlayerListener;
import dev.ixvador.metrics.MetricsService;
import dev.ixvador.paper.BukkitYamlFiles;
import dev.ixvador.paper.Kinds;
import dev.ixvador.paper.PaperAimDiagnostics;
import dev.ixvador.paper.PaperBlocks;
import dev.ixvador.paper.PaperBotEvents;
import dev.ixvador.paper.PaperCommands;
import dev.ixvador.paper.PaperItems;
import dev.ixvador.paper.PaperMenuScreens;
import dev.ixvador.paper.PaperServer;
import dev.ixvador.platform.GameServer;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.YamlFiles;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class IxvaDorPlugin extends JavaPlugin implements ManhuntPlatform {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so instance() returns null
     * outside the enabled lifetime.
     */
    private static IxvaDorPlugin instance;

    private final GameServer server = new PaperServer(this);
    private final YamlFiles yaml = new BukkitYamlFiles();
    /**
     * Must stay after server and yaml, because field initializers run in declaration order and the
     * core's constructor reads both through this bridge.
     */
    private final ManhuntCore core = new ManhuntCore(this);

    /**
     * Assigned in services(), then read by start() and started(), so both stay null until
     * core.enable() reaches services().
     */
    private PaperMenuScreens menuScreens;
    private MobTargetGoals mobGoals;
    private MetricsService metrics;
    /**
     * Null until started() runs; onDisable checks it because enabling may stop before the task is
     * scheduled.
     */
    private BukkitTask tickTask;

    public static IxvaDorPlugin instance() { return instance; }
    public ManhuntCore core() { return core; }

    @Override
    public void onEnable() {
        instance = this;
        // Bind the platform registry and resolve the Paper value references before the core's
        // enable() runs.
        Platform.set(server);
        Kinds.init();
        PaperBlocks.init();
        PaperItems.init();
        core.enable();
    }

    @Override
    public void onDisable() {
        if (tickTask != null) tickTask.cancel();
        if (metrics != null) metrics.shutdown();
        core.disable();
        instance = null;
    }

    // ManhuntPlatform
    @Override public GameServer server() { return server; }
    @Override public YamlFiles yaml() { return yaml; }
    @Override public Logger logger() { return getLogger(); }

    @Override
    public File bStatsConfig() {
        // The bStats server-wide opt-out: <server-dir>/plugins/bStats/config.yml.
        return new File(new File(getDataFolder().getParentFile(), "bStats"), "config.yml");
    }

    @Override public File dataFolder() { return getDataFolder(); }
    @Override public InputStream resource(String path) { return getResource(path); }
    @Override public void saveResource(String path) { saveResource(path, false); }
    @Override public String version() { return getPluginMeta().getVersion(); }

    @Override public String description() { return "Paper " + org.bukkit.Bukkit.getMinecraftVersion(); }

    @Override
    public PlatformServices services(ManhuntCore core) {
        DebugRenderer debugRenderer = new DebugRenderer();
        // The method reference binds the tabList setting object now, and on() is then called on
        // each use, so later toggles of the setting are seen.
        TabListService tabList = new TabListService(getLogger(), core.settings().tabList::on);
        tabList.init();
        GlowService glow = new GlowService(core.settings());
        DeathMessages deathMessages = new DeathMessages(core.botManager());
        menuScreens = new PaperMenuScreens(this);
        mobGoals = new MobTargetGoals(this, core.mobTargeting());
        // The menuScreens passed here is the same instance start() registers as a listener and the
        // core hands to MenuManager.
        return new PlatformServices(debugRenderer, tabList, glow, deathMessages,
                new PaperBotEvents(), new PaperAimDiagnostics(), menuScreens);
    }

    @Override
    public void start(ManhuntCore core) {
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new BotEntityListener(this), this);
        pm.registerEvents(new WorldPlayerListener(this), this);
        pm.registerEvents(mobGoals, this);
        pm.registerEvents(menuScreens, this);
        pm.registerEvents(new UpdateNotifyListener(core.updates()), this);

        // Runs after the listeners are registered and before the command handler is added.
        AimDebug.install(this);

        // Register the command tree through Paper's lifecycle COMMANDS event.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                event.registrar().register(
                        new ManhuntCommand<>(core, new PaperCommands()).build(),
                        "Manhunt* hunter bots"));
    }

    @Override
    public void started(ManhuntCore core) {
        mobGoals.installAll();
        // Calls core.tick() on the main thread once per server tick, starting one tick after
        // scheduling.
        tickTask = getServer().getScheduler().runTaskTimer(this, () -> core.tick(), 1L, 1L);

        // Metrics start last, after the tick loop is scheduled.
        metrics = new MetricsService(this);
        metrics.start();
    }

}
