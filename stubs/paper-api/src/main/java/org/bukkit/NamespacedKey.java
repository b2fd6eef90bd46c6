// Stand-in for the Paper API: a namespace:key identifier (an Adventure Key).
package org.bukkit;

import java.util.Locale;

import net.kyori.adventure.key.Key;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!validNamespace(namespace)) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (!validKey(key)) throw new IllegalArgumentException("Invalid key: " + key);
        // Keys of any length are accepted here, where Bukkit rejects a namespace:key string of 256
        // or more characters.
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plugin's namespace: its name in lower case. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** Parses "key" (minecraft namespace) or "namespace:key"; null when malformed. */
    public static NamespacedKey fromString(String string) {
        // Null or empty input gives null here, where Bukkit throws IllegalArgumentException.
        if (string == null || string.isEmpty()) return null;
        String[] parts = string.split(":", 3);
        if (parts.length > 2) return null;
        String ns = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : MINECRAFT;
        String k = parts[parts.length - 1];
        return validNamespace(ns) && validKey(k) ? new NamespacedKey(ns, k) : null;
    }

    private static boolean validNamespace(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                || c == '.' || c == '_' || c == '-');
    }

    private static boolean validKey(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                || c == '.' || c == '_' || c == '-' || c == '/');
    }

    public String getKey() { return key; }
    @Override public String namespace() { return namespace; }
    @Override public String value() { return key; }
    @Override public String asString() { return namespace + ':' + key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key);
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + key.hashCode(); }
    @Override public String toString() { return asString(); }
}
