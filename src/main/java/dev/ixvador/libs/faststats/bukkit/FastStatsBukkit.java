package dev.ixvador.libs.faststats.bukkit;

import dev.ixvador.libs.faststats.FastStatsContext;
import dev.ixvador.libs.faststats.internal.PlatformLoggerFactory;

import java.io.File;

import org.bukkit.plugin.Plugin;

/** FastStats for a Bukkit plugin: the config shared in {@code plugins/faststats}, the plugin's logger and the Paper listener. */
public final class FastStatsBukkit {

    private FastStatsBukkit() {}

    /** A builder that logs through the plugin and registers {@link PaperEventListener} once the context is ready. */
    public static FastStatsContext.Builder builder(final Plugin plugin) {
        final File config = new File(new File(plugin.getDataFolder().getParentFile(), "faststats"), "config.properties");
        return FastStatsContext.builder(config, new PlatformLoggerFactory((level, error, message) -> plugin.getLogger().log(level.getLevel(), message, error)))
                .onReady(context -> plugin.getServer().getPluginManager().registerEvents(new PaperEventListener(plugin, context), plugin));
    }
}
