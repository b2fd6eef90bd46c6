/*
 * Adapts a Bukkit configuration section to the platform's ConfigNode, passing each read and write
 * straight through to the wrapped section. Nested sections are wrapped afresh on each get, section
 * or createSection call. Two calls for one path therefore give distinct wrappers over the same
 * Bukkit section, and changes made through either land in that one section.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.ConfigNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A Bukkit {@link ConfigurationSection} as a {@link ConfigNode}, read and written as the SnakeYaml node is: a section
 * comes back as a node, and a map is stored as a section.
 */
final class BukkitConfigNode implements ConfigNode {

    private final ConfigurationSection section;

    BukkitConfigNode(ConfigurationSection section) {
        this.section = section;
    }

    /**
     * Gives the wrapped Bukkit section itself, not a copy, so writes through it show up in this
     * node.
     */
    ConfigurationSection bukkit() {
        return section;
    }

    @Override
    public Object get(String path) {
        Object value = section.get(path);
        // A nested section is wrapped so callers only ever see ConfigNode values. Any other value,
        // including null for a missing path, comes back exactly as Bukkit gave it.
        return value instanceof ConfigurationSection child ? new BukkitConfigNode(child) : value;
    }

    @Override
    public boolean contains(String path) {
        return section.contains(path);
    }

    @Override
    public boolean isString(String path) {
        return section.isString(path);
    }

    @Override
    public boolean isList(String path) {
        return section.isList(path);
    }

    @Override
    public boolean isSection(String path) {
        return section.isConfigurationSection(path);
    }

    @Override
    public String getString(String path) {
        return section.getString(path);
    }

    @Override
    public int getInt(String path, int def) {
        return section.getInt(path, def);
    }

    @Override
    public long getLong(String path, long def) {
        return section.getLong(path, def);
    }

    @Override
    public double getDouble(String path, double def) {
        return section.getDouble(path, def);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return section.getBoolean(path, def);
    }

    @Override
    public List<String> getStringList(String path) {
        return section.getStringList(path);
    }

    @Override
    public ConfigNode section(String path) {
        ConfigurationSection child = section.getConfigurationSection(path);
        // Null, not an empty node, both when the path is absent and when it holds a non-section
        // value, so callers must check before use.
        return child == null ? null : new BukkitConfigNode(child);
    }

    @Override
    public ConfigNode createSection(String path) {
        return new BukkitConfigNode(section.createSection(path));
    }

    @Override
    public Set<String> keys(boolean deep) {
        return section.getKeys(deep);
    }

    @Override
    public void set(String path, Object value) {
        // A Map is stored as a real section with its entries, so later isSection and section calls
        // treat it as one, just as nested maps read from a file do.
        if (value instanceof Map<?, ?> map) section.createSection(path, map);
        else section.set(path, value);
    }
}
