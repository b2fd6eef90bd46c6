package dev.ixvador.host;

import dev.ixvador.gui.MenuScreens;

/**
 * The platform's services as plain data.
 */
public record PlatformServices(
        PathDebug debugRenderer,
        BotTabList tabList,
        BotGlow glow,
        DeathMessageSource deathMessages,
        BotEventSink events,
        AimDiagnostics aim,
        MenuScreens menuScreens) {
}
