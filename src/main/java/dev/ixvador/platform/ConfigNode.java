/*
 * Declares path-keyed reads, typed reads that take a fallback, nested section views and writes
 * over one configuration tree.
 */
package dev.ixvador.platform;

import java.util.List;
import java.util.Set;

/** A view of a configuration tree, backed by the platform's own config format. */
public interface ConfigNode {
    Object get(String path);
    boolean contains(String path);
    boolean isString(String path);
    boolean isList(String path);
    boolean isSection(String path);
    String getString(String path);
    /**
     * Returns def only when getString(path) yields null; any non-null value is returned unchanged,
     * so the fallback never replaces a stored string.
     */
    default String getString(String path, String def) { String s = getString(path); return s != null ? s : def; }
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path, double def);
    boolean getBoolean(String path, boolean def);
    List<String> getStringList(String path);
    ConfigNode section(String path);
    ConfigNode createSection(String path);
    Set<String> keys(boolean deep);
    void set(String path, Object value);
}
