/*
 * Holds configuration as a tree of sections, each an insertion-ordered map from key to an Entry
 * with its value and comment lines. A dotted path is resolved by parent, which walks every segment
 * but the last through nested sections and can create missing ones; get, set and the typed getters
 * build on it. Setting null removes a key, and maps are converted into nested sections so paths
 * can reach inside them.
 */
package dev.ixvador.config;

import dev.ixvador.platform.ConfigNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.comments.CommentLine;

/**
 * The SnakeYaml {@link ConfigNode}: a tree of top-level and nested entries, each holding its value and its comment
 * lines.
 */
final class SnakeYamlNode implements ConfigNode {
    /**
     * A key's value, kept together with its comment lines: the block above the key, the end-of-line comment after the
     * key, and the one after the value.
     */
    static final class Entry {
        /**
         * May hold a nested SnakeYamlNode, which is what parent descends into.
         */
        Object value;
        List<CommentLine> block;
        List<CommentLine> keyInline;
        List<CommentLine> valueInline;
        Entry(Object value) {
            this.value = value;
        }
    }

    /**
     * Insertion order makes keys report entries in the order they were added.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    List<CommentLine> endComments;

    Map<String, Entry> entries() {
        return entries;
    }

    /**
     * Reusing an existing Entry means replacing a value keeps that key's comment lines.
     */
    Entry put(String key, Object value) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry(value);
            entries.put(key, entry);
        } else {
            entry.value = value;
        }
        return entry;
    }

    /**
     * For "a.b.c" this walks "a" then "b" and returns section b, leaving "c" to last. With create,
     * a missing segment or one holding a plain value is replaced by a new section; without it, the
     * walk returns null.
     */
    private SnakeYamlNode parent(String path, boolean create) {
        SnakeYamlNode section = this;
        for (int start = 0, dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            Entry entry = section.entries.get(key);
            if (entry != null && entry.value instanceof SnakeYamlNode child) {
                section = child;
            } else if (create) {
                SnakeYamlNode created = new SnakeYamlNode();
                section.put(key, created);
                section = created;
            } else {
                return null;
            }
        }
        return section;
    }

    /**
     * With no dot, lastIndexOf gives -1, so the whole path is the key.
     */
    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Object get(String path) {
        // An empty path would otherwise look up a key named "" in this section.
        if (path.isEmpty()) {
            return this;
        }
        SnakeYamlNode section = parent(path, false);
        if (section == null) {
            return null;
        }
        Entry entry = section.entries.get(last(path));
        return entry == null ? null : entry.value;
    }

    @Override
    public boolean contains(String path) {
        // An entry whose value is null counts as absent.
        return get(path) != null;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public boolean isSection(String path) {
        return get(path) instanceof SnakeYamlNode;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        // Any value is turned to text, so the number 5 reads as "5".
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        // A string such as "5" is not parsed and yields def; a double 2.7 becomes 2.
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Elements other than scalars, such as nested maps or nulls, are skipped.
        if (!(get(path) instanceof List<?> list)) {
            return out;
        }
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public ConfigNode section(String path) {
        return get(path) instanceof SnakeYamlNode s ? s : null;
    }

    @Override
    public ConfigNode createSection(String path) {
        // Any value already at path, including a section, is replaced.
        SnakeYamlNode section = new SnakeYamlNode();
        set(path, section);
        return section;
    }

    @Override
    public Set<String> keys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        collect(out, "", deep);
        return Collections.unmodifiableSet(out);
    }

    /**
     * The prefix grows per level, so section a holding b adds "a" and then "a.b".
     */
    private void collect(Set<String> out, String prefix, boolean deep) {
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            String key = prefix + e.getKey();
            out.add(key);
            if (deep && e.getValue().value instanceof SnakeYamlNode child) {
                child.collect(out, key + ".", true);
            }
        }
    }

    @Override
    public void set(String path, Object value) {
        // Removal never creates sections; a path whose parents are missing is a no-op.
        if (value == null) {
            SnakeYamlNode section = parent(path, false);
            if (section != null) {
                section.entries.remove(last(path));
            }
            return;
        }
        // Missing sections along the path are created before storing.
        parent(path, true).put(last(path), convert(value));
    }

    /** Copies maps as sections, nested values included. */
    private static Object convert(Object value) {
        // Keys go through String.valueOf, so an integer key 1 becomes "1"; lists are left as they
        // are, with any maps inside them unconverted.
        if (value instanceof Map<?, ?> map) {
            SnakeYamlNode section = new SnakeYamlNode();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                section.put(String.valueOf(e.getKey()), convert(e.getValue()));
            }
            return section;
        }
        return value;
    }

    @Override
    public String toString() {
        return "SnakeYamlNode" + entries.keySet();
    }
}
