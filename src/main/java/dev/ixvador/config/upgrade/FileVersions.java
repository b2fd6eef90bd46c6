package dev.ixvador.config.upgrade;

import dev.ixvador.platform.ConfigNode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A chain of migration steps for a versioned file.
 * <p>
 * The file's version is read from {@code key}; each step carries a file from one version to the next. {@link
 * ConfigUpgrade} holds {@code config.yml}'s chain, {@link LanguageUpgrade} the language files'.
 * </p>
 */
public final class FileVersions {
    private final String key;
    private final int first;
    private final List<Consumer<ConfigNode>> steps;

    /**
     * @param key   the key whose integer value is the file's version
     * @param first the version of the oldest file the chain upgrades
     * @param steps the steps to {@code first + 1}, {@code first + 2}, ...
     */
    public FileVersions(String key, int first, List<Consumer<ConfigNode>> steps) {
        this.key = key;
        this.first = first;
        this.steps = List.copyOf(steps);
    }

    /** The key whose value is the file's version. */
    public String key() {
        return key;
    }

    /** The version the files have once every step has been applied. */
    public int latest() {
        return first + steps.size();
    }

    /** The version the file is; a file that names nothing (or does not name a number) is a {@code first} one. */
    public int versionOf(ConfigNode node) {
        return node.getInt(key, first);
    }

    /**
     * Applies, in order, every step from the file's own version to {@link #latest()}, then writes the latest version.
     *
     * @return whether anything changed: one from a newer version, or one already up to date, is left untouched
     */
    public boolean upgrade(ConfigNode node) {
        int from = versionOf(node);
        // Newer or current files keep their version key as it is.
        if (from >= latest()) return false;
        // Math.max starts a version below first at the first step instead of index -1. With first
        // 1 and two steps, a version-1 file runs steps 0 and 1 and ends at version 3.
        for (int v = Math.max(from, first); v < latest(); v++) steps.get(v - first).accept(node);
        node.set(key, latest());
        return true;
    }

    /**
     * Whether the file exists, holds something other than blank lines and comments, and yet loaded to no keys. A file
     * that is empty or not there is not unreadable.
     */
    public static boolean unreadable(ConfigNode loaded, File file) {
        // Any top-level key means the file loaded. A missing file is never unreadable.
        if (!loaded.keys(false).isEmpty() || !file.isFile()) return false;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String text = line.trim();
                // A file of only blank and comment lines is simply empty.
                if (!text.isEmpty() && !text.startsWith("#")) return true;
            }
        } catch (IOException | UncheckedIOException e) {
            // A file that can't even be read as UTF-8 text counts as unreadable.
            return true;
        }
        return false;
    }

    /** A step that changes nothing. */
    public static Consumer<ConfigNode> nothing() {
        return node -> {};
    }

    /** A step that moves {@code from} (a value, or a whole subtree) to {@code to} unless {@code to} is taken. */
    public static Consumer<ConfigNode> rename(final String from, final String to) {
        return node -> {
            Object value = node.get(from);
            if (value == null) return;
            if (value instanceof ConfigNode section) {
                for (String sub : section.keys(true)) {
                    Object v = section.get(sub);
                    // Only leaf values move, and any that already exist under to win. Sections in
                    // the path are created by set.
                    if (!(v instanceof ConfigNode) && !node.contains(to + "." + sub)) node.set(to + "." + sub, v);
                }
            } else if (!node.contains(to)) {
                node.set(to, value);
            }
            // from is dropped whole, even when to was taken, so values that didn't move are
            // discarded.
            node.set(from, null);
        };
    }

    /** A step that drops {@code path}. */
    public static Consumer<ConfigNode> remove(final String path) {
        return node -> node.set(path, null);
    }

    /** A step that translates {@code path}'s value through {@code values}; an unknown one is left as it is. */
    public static Consumer<ConfigNode> mapValues(final String path, final Map<String, String> values) {
        return node -> {
            String current = node.getString(path);
            // The value is matched as text, so a number 1 matches the key "1". The replacement is
            // stored as a string.
            if (current != null && values.containsKey(current)) node.set(path, values.get(current));
        };
    }

    /** A step that is several steps, in order. */
    @SafeVarargs
    public static Consumer<ConfigNode> all(final Consumer<ConfigNode>... changes) {
        return node -> {
            for (Consumer<ConfigNode> change : changes) change.accept(node);
        };
    }
}
