package dev.ixvador;

import dev.ixvador.bot.BotManager;
import dev.ixvador.config.Messages;
import dev.ixvador.config.Setting;
import dev.ixvador.config.Settings;
import dev.ixvador.host.AimDiagnostics;
import dev.ixvador.host.BotEventSink;
import dev.ixvador.host.BotGlow;
import dev.ixvador.host.BotTabList;
import dev.ixvador.host.DeathMessageSource;
import dev.ixvador.host.Menus;
import dev.ixvador.host.PathDebug;
import dev.ixvador.pathfinding.PathService;
import dev.ixvador.persistence.BotStorage;
import dev.ixvador.platform.GameServer;
import dev.ixvador.platform.YamlFiles;
import dev.ixvador.skin.SkinService;
import dev.ixvador.util.ChunkTickets;

import java.util.logging.Logger;

/**
 * The capabilities the subsystems need from the shared {@link ManhuntCore}:
 * the game services, persistence, and hooks back into the wiring. Exposing it
 * as an interface keeps those subsystems decoupled from the concrete core.
 */
public interface ManhuntHost {

    GameServer server();

    YamlFiles yaml();

    Logger logger();

    Settings settings();

    Messages messages();

    /**
     * In ManhuntCore this and the other services created in enable() return null until enable()
     * has created them.
     */
    PathService pathService();

    ChunkTickets chunkTickets();

    BotManager botManager();

    BotStorage storage();

    SkinService skins();

    // Mechanic hooks (see dev.ixvador.host), supplied by the platform bridge.
    BotGlow glow();

    BotTabList tabList();

    DeathMessageSource deathMessages();

    PathDebug debugRenderer();

    BotEventSink events();

    AimDiagnostics aim();

    Menus menus();

    /** Reloads {@code config.yml} and {@code lang/}, re-applies every setting's side effects. */
    void reloadAll();

    /**
     * Called after a setting's value changes. The core applies its side effects, then writes
     * config.yml.
     */
    void onSettingChanged(Setting<?> setting);

    /**
     * Writes every setting back to config.yml.
     */
    void saveSettings();
}
