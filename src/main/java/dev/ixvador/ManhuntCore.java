/*
 * Shared core that prepares config.yml and the language files, builds the bot subsystems, restores
 * saved bots and runs the per-tick loop, reaching the game only through the abstractions the
 * platform bridge supplies. enable() follows a fixed order: read the bStats opt-out, migrate
 * legacy files, create or upgrade config.yml, load settings and messages, build the services, ask
 * the platform for its own services and hooks, clear leftover entities, restore storage, and
 * finally let the platform start ticking. Later setting changes and reloads pass through
 * applySideEffects, which picks one action by setting identity. disable() tears down only what
 * enable() managed to create.
 */
package dev.ixvador;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotManager;
import dev.ixvador.bot.GameEvents;
import dev.ixvador.bot.MobTargeting;
import dev.ixvador.config.Messages;
import dev.ixvador.config.Setting;
import dev.ixvador.config.Settings;
import dev.ixvador.config.upgrade.ConfigUpgrade;
import dev.ixvador.gui.MenuManager;
import dev.ixvador.host.AimDiagnostics;
import dev.ixvador.host.BotEventSink;
import dev.ixvador.host.BotGlow;
import dev.ixvador.host.BotTabList;
import dev.ixvador.host.DeathMessageSource;
import dev.ixvador.host.ManhuntPlatform;
import dev.ixvador.host.PathDebug;
import dev.ixvador.host.PlatformServices;
import dev.ixvador.metrics.BStatsOptOut;
import dev.ixvador.metrics.UsageStats;
import dev.ixvador.pathfinding.PathService;
import dev.ixvador.persistence.BotStorage;
import dev.ixvador.platform.Attr;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameHorse;
import dev.ixvador.platform.GameServer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.YamlFiles;
import dev.ixvador.skin.SkinService;
import dev.ixvador.update.UpdateChecker;
import dev.ixvador.util.ChunkTickets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * The shared Manhunt* core. It owns the services and the game tick and only
 * goes through the {@link GameServer} abstraction. Each platform supplies a
 * {@link ManhuntPlatform} bridge (services, resources, startup hooks).
 */
public final class ManhuntCore implements ManhuntHost {

    private final ManhuntPlatform platform;
    private final GameServer server;
    private final YamlFiles yaml;
    private final Logger logger;
    private final File dataFolder;

    private final Settings settings = new Settings();
    private final UsageStats usage = new UsageStats();
    private final Messages messages = new Messages();
    private final ChunkTickets chunkTickets = new ChunkTickets();
    private final GameEvents gameEvents = new GameEvents(this);
    /**
     * These stay null until enable() builds them; tick() and the getters assume enable() has
     * completed.
     */
    private PathService pathService;
    private SkinService skins;
    private BotStorage storage;
    private BotManager botManager;
    private MobTargeting mobTargeting;
    private UpdateChecker updates;
    private PlatformServices services;
    private MenuManager menus;

    /**
     * Only captures what the platform already holds. IxvaDorPlugin builds the core in a field
     * initializer, so server() and yaml() must be ready before this runs.
     */
    public ManhuntCore(ManhuntPlatform platform) {
        this.platform = platform;
        this.server = platform.server();
        this.yaml = platform.yaml();
        this.logger = platform.logger();
        this.dataFolder = platform.dataFolder();
    }

    public void enable() {
        File config = new File(dataFolder, "config.yml");
        // Each get() opens a new stream on the bundled config.yml, so each consumer reads it from
        // the beginning.
        java.util.function.Supplier<InputStream> bundledConfig = () -> platform.resource("config.yml");

        // Read once, before any migration, so create, upgrade and rewrite can all keep statistics
        // off.
        boolean bStatsOff = dev.ixvador.metrics.BStatsOptOut.isOff(yaml, platform.bStatsConfig());

        // The language options are looked up from the lang/ folder before migrating anything.
        settings.setLanguages(() -> Messages.available(langFolder()));

        // Legacy files (Portuguese keys) -> the current English-keyed config.yml; otherwise
        // an existing current-format config.yml is upgraded in place.
        boolean legacy = migrateLegacyFiles(bStatsOff, bundledConfig);
        // A missing file is built by create; if create returns false and bStats is not off, the
        // bundled file is copied as is, but when bStats is off nothing is saved here.
        if (!config.exists()) {
            if (!dev.ixvador.config.upgrade.ConfigUpgrade.create(yaml, dataFolder, bundledConfig, bStatsOff, logger) && !bStatsOff) {
                platform.saveResource("config.yml");
            }
        } else if (!legacy && !Settings.isLegacy(yaml, config)) {
            dev.ixvador.config.upgrade.ConfigUpgrade.upgrade(yaml, dataFolder, bundledConfig, settings, logger, bStatsOff);
        }

        // bStats is off and config.yml has no `fastStats` setting yet: turn it off as well.
        boolean keepFastStatsOff = bStatsOff
                && dev.ixvador.config.upgrade.ConfigUpgrade.withoutFastStats(yaml, config);

        // Must precede loadConfigFiles, which loads messages from the lang folder this prepares.
        Messages.install(yaml, langFolder(), platform::resource, logger);
        loadConfigFiles(); // loads the settings and reloads Messages

        // Applied after the load so the freshly read settings do not undo it.
        if (keepFastStatsOff) dev.ixvador.metrics.BStatsOptOut.turnOff(settings);

        pathService = new PathService(server, settings, logger);
        skins = new SkinService(dataFolder, logger, yaml, settings.skinFallbackUpload::on);
        storage = new BotStorage(dataFolder, logger, yaml);
        // botManager and mobTargeting must exist before platform.services(), which the Paper
        // bridge uses to read both.
        botManager = new BotManager(this);
        mobTargeting = new MobTargeting(this);
        updates = new UpdateChecker(this, platform.version());
        services = platform.services(this);
        // Needs services, because the menu screens come from the platform.
        menus = new MenuManager(this, services.menuScreens());

        // Comes after updates is built, since the Paper bridge registers a listener on
        // core.updates().
        platform.start(this);

        // Runs before storage is restored, so it only sees entities already present in the worlds.
        removeOrphans();

        // Restore the saved bots, groups and manhunt state.
        BotStorage.LoadResult saved = storage.load();
        int restored = botManager.restore(saved.bots(), saved.groups());
        botManager.restoreManhunt(saved.manhunt());
        // Logs only when at least one bot came back.
        if (restored > 0) logger.info(restored + " bot(s) restored from bots.yml.");

        usage.update(this);

        // Called last, so on Paper the tick loop begins only once every service above exists.
        platform.started(this);

        updates.apply(settings.updateCheck.on());
        logger.info("Manhunt* enabled (" + platform.description() + ", language " + messages.language() + ").");
    }

    /**
     * Each service is checked for null because enable() may have stopped partway; chunkTickets is
     * a field initializer and is always present.
     */
    public void disable() {
        if (updates != null) updates.shutdown();
        if (botManager != null) botManager.shutdown();
        chunkTickets.releaseAll();
        if (services != null) {
            services.tabList().clear();
            services.glow().cleanup();
        }
        if (pathService != null) pathService.shutdown();
        if (storage != null) storage.shutdown();
        if (skins != null) skins.shutdown();
    }

    public void tick() {
        // Each step reads the same tick value; paths advance before bots, then mob targeting, the
        // debug view and the tab list.
        int now = server.currentTick();
        pathService.tick();
        botManager.tick();
        mobTargeting.tick(now);
        services.debugRenderer().tick(now, settings.debugPaths.on());
        services.tabList().tick(now);
        // Update usage stats every 1200 ticks.
        if (now % UsageStats.UPDATE_TICKS == 0) usage.update(this);
    }

    /** Removes bot bodies and orphaned horses left in the worlds. */
    private void removeOrphans() {
        // Two passes per world: the first removes bot bodies that botManager recognises, the
        // second hands every horse to removeOrphan to decide.
        for (GameWorld w : server.worlds()) {
            for (GameEntity e : w.entities()) {
                if (e instanceof BotBody && botManager.isBotEntity(e)) {
                    e.remove();
                }
            }
            for (GameEntity e : w.entities()) {
                if (e instanceof GameHorse) botManager.removeOrphan(e);
            }
        }
    }

    private File langFolder() {
        return new File(dataFolder, Messages.FOLDER);
    }

    private void loadConfigFiles() {
        File config = new File(dataFolder, "config.yml");
        // The format is chosen per read, so a config.yml left in legacy form after a failed
        // migration still loads.
        if (Settings.isLegacy(yaml, config)) settings.loadLegacy(yaml, config, logger);
        else settings.load(yaml, config, logger);
        loadMessages();
    }

    private void loadMessages() {
        // The language comes from settings, so this must run after the settings are loaded.
        messages.load(yaml, langFolder(), settings.language.get(), platform::resource, logger);
    }

    /**
     * Migrates the legacy files (Portuguese keys) into the current English-keyed
     * {@code config.yml}, keeping a backup of the old file, and retires the old {@code messages.yml}.
     */
    private boolean migrateLegacyFiles(boolean bStatsOff, java.util.function.Supplier<InputStream> bundledConfig) {
        // Returns true only when both the backup and the rewrite succeed. If an IOException
        // occurs, the file stays legacy, a warning is logged, and the settings already loaded in
        // memory are kept. The messages.yml rename does not depend on the config result.
        boolean migrated = false;
        File config = new File(dataFolder, "config.yml");
        if (config.exists() && Settings.isLegacy(yaml, config)) {
            settings.loadLegacy(yaml, config, logger); // carry the old values over before rewriting the file
            // The stats opt-out is carried over into the rewritten file.
            if (bStatsOff) dev.ixvador.metrics.BStatsOptOut.turnOff(settings);
            try {
                // The backup is written before the rewrite, so the old contents survive if the
                // rewrite throws; REPLACE_EXISTING overwrites any earlier config-old.yml.
                Files.copy(config.toPath(), new File(dataFolder, "config-old.yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
                dev.ixvador.config.upgrade.ConfigUpgrade.rewrite(yaml, dataFolder, bundledConfig, settings);
                migrated = true;
                logger.info("config.yml moved to the new English keys (language pt-br); the old file is config-old.yml.");
                if (bStatsOff) dev.ixvador.metrics.BStatsOptOut.logCarriedOver(logger);
            } catch (IOException e) {
                logger.warning("Could not migrate config.yml: " + e.getMessage());
            }
        }
        File oldMessages = new File(dataFolder, "messages.yml");
        if (oldMessages.exists()) {
            try {
                Files.move(oldMessages.toPath(), new File(dataFolder, "messages-old.yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.info("messages.yml is no longer used: texts now live in the lang/ folder (the old file is messages-old.yml).");
            } catch (IOException e) {
                logger.warning("Could not rename messages.yml: " + e.getMessage());
            }
        }
        return migrated;
    }

    @Override
    public void reloadAll() {
        // Reapplies the side effects of every setting without saving, since the values just came
        // from disk.
        loadConfigFiles();
        for (Setting<?> s : settings.all()) applySideEffects(s);
    }

    @Override
    public void onSettingChanged(Setting<?> s) {
        // Applies the change first, then writes all settings back to config.yml.
        applySideEffects(s);
        saveSettings();
    }

    @Override
    public void saveSettings() {
        settings.save(yaml, new File(dataFolder, "config.yml"), logger);
    }

    /**
     * Settings are matched by reference and at most one branch runs per call; a setting with no
     * branch has no side effect.
     */
    private void applySideEffects(Setting<?> s) {
        if (s == settings.language) loadMessages();
        else if (s == settings.glowHunters || s == settings.glowEscapers
                || s == settings.glowHuntersColor || s == settings.glowEscapersColor) {
            services.glow().applyAll(botManager.aliveBots());
        } else if (s == settings.tabList) {
            services.tabList().resync();
        } else if (s == settings.nodeCap || s == settings.dynamicNodes) {
            pathService.resetNodeCap();
        } else if (s == settings.showNameTag) {
            for (Bot b : botManager.aliveBots()) b.entity().setCustomNameVisible(settings.showNameTag.on());
        } else if (s == settings.botHealth) {
            for (Bot b : botManager.aliveBots()) {
                b.entity().setAttributeBase(Attr.MAX_HEALTH, settings.botHealth.value());
                // Clamps current health to the new maximum: with health 20 and botHealth set to
                // 10, health becomes 10, while raising the maximum leaves health unchanged.
                b.setHealth(Math.min(b.health(), settings.botHealth.value()));
            }
        } else if (s == settings.pathMode) {
            // Reset every bot's navigator for the newly selected path mode.
            for (Bot b : botManager.aliveBots()) b.brain().navigator().reset();
        } else if (s == settings.persistentBots) {
            // Marks state dirty so the forced flush writes it even when nothing else changed.
            botManager.markDirty();
            botManager.flush(true);
        } else if (s == settings.updateCheck) {
            updates.apply(settings.updateCheck.on());
        } else if (s == settings.debugPaths && !settings.debugPaths.on()) {
            services.debugRenderer().clearAll();
        }
    }

    // wiring
    public UsageStats usage() { return usage; }
    public GameEvents gameEvents() { return gameEvents; }
    public MobTargeting mobTargeting() { return mobTargeting; }
    public UpdateChecker updates() { return updates; }

    @Override public GameServer server() { return server; }
    @Override public YamlFiles yaml() { return yaml; }
    @Override public Logger logger() { return logger; }
    @Override public Settings settings() { return settings; }
    @Override public dev.ixvador.config.Messages messages() { return messages; }
    @Override public PathService pathService() { return pathService; }
    @Override public ChunkTickets chunkTickets() { return chunkTickets; }
    @Override public BotManager botManager() { return botManager; }
    @Override public BotStorage storage() { return storage; }
    @Override public SkinService skins() { return skins; }
    /**
     * These delegate to services, which is null until enable() reaches platform.services().
     */
    @Override public BotGlow glow() { return services.glow(); }
    @Override public BotTabList tabList() { return services.tabList(); }
    @Override public DeathMessageSource deathMessages() { return services.deathMessages(); }
    @Override public PathDebug debugRenderer() { return services.debugRenderer(); }
    @Override public BotEventSink events() { return services.events(); }
    @Override public AimDiagnostics aim() { return services.aim(); }
    @Override public MenuManager menus() { return menus; }
}
