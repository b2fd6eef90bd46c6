// Stand-in for the Paper API: a section of a configuration tree; paths are dot-separated ("a.b.c").
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    /** Child keys; deep adds every descendant's path too (relative to this section). */
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean contains(String path);
    /** Full path from the root; "" for the root. */
    String getCurrentPath();
    Configuration getRoot();
    /** The value (a ConfigurationSection for a section), or null. */
    Object get(String path);
    Object get(String path, Object def);
    /** Sets the value, creating sections on the way; null removes it. */
    void set(String path, Object value);
    /** An empty section at path, replacing what was there. */
    ConfigurationSection createSection(String path);
    ConfigurationSection createSection(String path, Map<?, ?> map);
    String getString(String path);
    String getString(String path, String def);
    boolean isString(String path);
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path, double def);
    boolean getBoolean(String path, boolean def);
    boolean isList(String path);
    List<?> getList(String path);
    List<?> getList(String path, List<?> def);
    /** The list's strings and primitive values as strings; empty when absent. */
    List<String> getStringList(String path);
    boolean isConfigurationSection(String path);
    ConfigurationSection getConfigurationSection(String path);
}
