// Stand-in for the Paper API: a plugin's descriptor (name, version, main class).
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
}
