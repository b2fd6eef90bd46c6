package dev.ixvador.config;

import dev.ixvador.platform.ConfigNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A configuration option: its place in the config file, the key used in code and messages, its
 * menu category and its default value. Each setting reads itself from the config and from plain
 * text, and offers suggestions; invalid text is rejected with {@link InvalidValue}, which names
 * the message to show and its placeholders.
 *
 * @param <T> The type this option handles
 */
public abstract sealed class Setting<T>
    permits Setting.Bool, Setting.Int, Setting.Dbl, Setting.Enumerated, Setting.Text {

    /** Where the option sits in the menu. */
    public enum Category { GENERAL, BOTS, COMBAT, MOBILITY, PATHFINDING, TACTICS, MANHUNT, APPEARANCE }

    private final String path;
    private final String legacyPath;
    private final String key;
    private final Category category;
    private final T defaultValue;
    /**
     * Volatile so a value set on one thread is seen by the others.
     */
    private volatile T value;

    protected Setting(String path, String legacyPath, String key, Category category, T def) {
        this.path = path;
        this.legacyPath = legacyPath;
        this.key = key;
        this.category = category;
        this.defaultValue = def;
        this.value = def;
    }

    public String path() { return path; }

    /** The key that older versions used for the same option, or {@code null}. */
    public String legacyPath() { return legacyPath; }

    public String key() { return key; }
    public Category category() { return category; }
    public T defaultValue() { return defaultValue; }
    public T get() { return value; }

    /** Sets a value without parsing it; it is still sanitized. */
    public void set(T newValue) { this.value = sanitize(newValue); }

    /** Read a value from the free-text commands, or throw {@link InvalidValue}. */
    public abstract T parse(String raw);
    public void setFromText(String raw) { set(parse(raw)); }
    /**
     * Skips sanitize, since the default is taken as already valid.
     */
    public void reset() { value = defaultValue; }

    /** Values the command line can complete with. */
    public abstract List<String> suggestions();

    /**
     * Null falls back to the default; subclasses also clamp or reject values here.
     */
    protected T sanitize(T value) { return value == null ? defaultValue : value; }

    // Reading and writing the config file.

    void load(ConfigNode cfg) { load(cfg, path, Map.of()); }

    /**
     * Reads the value at {@code from}, translating old values through {@code oldValues}; a missing
     * or invalid value falls back to the default.
     */
    void load(ConfigNode cfg, String from, Map<String, String> oldValues) {
        // A null path, such as a setting with no legacy key, counts as missing.
        Object raw = from == null ? null : cfg.get(from);
        if (raw == null) { value = defaultValue; return; }
        String text = String.valueOf(raw);
        // The map's keys are matched trimmed and in lower case: with "hard" mapped to "expert", "
        // HARD " reads as "expert". Unmatched text stays as written.
        text = oldValues.getOrDefault(text.trim().toLowerCase(Locale.ROOT), text);
        try {
            value = sanitize(parse(text));
        } catch (IllegalArgumentException e) {
            value = defaultValue;
        }
    }

    /**
     * Writes the serialized form, e.g. an enum's config name.
     */
    void save(ConfigNode cfg) { cfg.set(path, serialize(value)); }

    /** The value as written to the config file. */
    protected Object serialize(T value) { return value; }

    /** The value as it should appear on the screen, in a fixed format. */
    public String display() { return String.valueOf(serialize(value)); }

    public static final class Bool extends Setting<Boolean> {
        public Bool(String path, String legacyPath, String key, Category category, boolean def) {
            super(path, legacyPath, key, category, def);
        }
        @Override
        public Boolean parse(String raw) {
            // Accepts any case and surrounding spaces; anything else is rejected.
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "true", "on", "1", "yes" -> true;
                case "false", "off", "0", "no" -> false;
                default -> throw new InvalidValue("settings.error.boolean");
            };
        }
        @Override
        public List<String> suggestions() { return List.of("true", "false"); }
        public boolean on() { return get(); }
    }

    public static final class Int extends Setting<Integer> {
        private final int min, max;

        public Int(String path, String legacyPath, String key, Category category, int def,
                   int min, int max) {
            super(path, legacyPath, key, category, def);
            this.min = min;
            this.max = max;
        }
        @Override public Integer parse(String raw) {
            try { return Integer.parseInt(raw.trim()); }
            catch (NumberFormatException e) {
                // Names min and max for the message, though parse itself doesn't clamp; set and
                // load do.
                throw new InvalidValue("settings.error.integer", "min", min, "max", max);
            }
        }
        @Override protected Integer sanitize(Integer value) {
            // Clamps into range: with min 1 and max 10, 15 becomes 10 and -3 becomes 1.
            return value == null ? defaultValue() : Math.max(min, Math.min(max, value));
        }
        @Override public List<String> suggestions() { return List.of(String.valueOf(defaultValue())); }
        public int min() { return min; }
        public int max() { return max; }
        public int value() { return get(); }
    }

    public static final class Dbl extends Setting<Double> {
        private final double min, max, step;

        public Dbl(String path, String legacyPath, String key, Category category, double def,
                   double min, double max, double step) {
            super(path, legacyPath, key, category, def);
            this.min = min;
            this.max = max;
            this.step = step;
        }
        @Override public Double parse(String raw) {
            // Accepts a decimal comma, so "1,5" reads as 1.5.
            try { return Double.parseDouble(raw.trim().replace(',', '.')); }
            catch (NumberFormatException e) {
                throw new InvalidValue("settings.error.number", "min", min, "max", max);
            }
        }
        @Override protected Double sanitize(Double value) {
            // NaN can't be clamped, so it takes the default; infinities are clamped to min or max.
            if (value == null || value.isNaN()) return defaultValue();
            return Math.max(min, Math.min(max, value));
        }
        @Override public List<String> suggestions() { return List.of(String.valueOf(defaultValue())); }

        /** Whole numbers without decimals, anything else with two. */
        @Override public String display() {
            double v = get();
            // 3.0 shows as "3" and 2.5 as "2.50"; the format uses ROOT so the decimal point
            // doesn't depend on the locale.
            return v == Math.rint(v) ? String.valueOf((long) v)
                                     : String.format(Locale.ROOT, "%.2f", v);
        }

        public double min() { return min; }
        public double max() { return max; }
        public double step() { return step; }
        public double value() { return get(); }
    }

    public static final class Enumerated<E extends Enum<E> & Choice> extends Setting<E> {
        private final Class<E> type;

        public Enumerated(String path, String legacyPath, String key, Category category,
                          Class<E> type, E def) {
            super(path, legacyPath, key, category, def);
            this.type = type;
        }
        @Override public E parse(String raw) {
            // Matches the constant's name in any case, or one of its aliases.
            String s = raw.trim().toLowerCase(Locale.ROOT);
            for (E e : type.getEnumConstants())
                if (e.name().equalsIgnoreCase(s) || e.aliases().contains(s)) return e;
            throw new InvalidValue("settings.error.choice", "options", String.join(", ", suggestions()));
        }
        @Override protected Object serialize(E value) { return value.configName(); }
        @Override public List<String> suggestions() {
            List<String> out = new ArrayList<>();
            for (E e : type.getEnumConstants()) out.add(e.configName());
            return out;
        }
        /** The next value in declaration order, for cycling through menu options. */
        public E next() {
            E[] all = type.getEnumConstants();
            // Wraps from the last constant back to the first.
            return all[(get().ordinal() + 1) % all.length];
        }
    }

    public static final class Text extends Setting<String> {
        private final Supplier<List<String>> suggestions;
        private final boolean onlySuggestions;

        /** Free text, suggesting examples but accepting anything. */
        public Text(String path, String legacyPath, String key, Category category, String def,
                    String... suggestions) {
            super(path, legacyPath, key, category, def);
            List<String> fixed = Arrays.asList(suggestions);
            this.suggestions = () -> fixed;
            this.onlySuggestions = false;
        }

        /**
         * Text limited to the suggestions, compared in lower case with {@code -} in place of
         * {@code _}.
         */
        public Text(String path, String legacyPath, String key, Category category, String def,
                    Supplier<List<String>> suggestions) {
            super(path, legacyPath, key, category, def);
            this.suggestions = suggestions;
            this.onlySuggestions = true;
        }
        @Override public String parse(String raw) {
            String value = raw.trim();
            // Free text is only trimmed, keeping its case.
            if (!onlySuggestions) return value;
            // "Pt_BR" becomes "pt-br", so the options must be lower case with hyphens to match.
            value = value.toLowerCase(Locale.ROOT).replace('_', '-');
            List<String> options = suggestions.get();
            if (!options.contains(value))
                throw new InvalidValue("settings.error.choice", "options", String.join(", ", options));
            return value;
        }
        @Override public List<String> suggestions() { return suggestions.get(); }
    }

    /** A rejected value: the message key to show and its placeholder names and values. */
    public static final class InvalidValue extends IllegalArgumentException {
        /**
         * Transient, so the placeholders aren't included if the exception is serialized.
         */
        private final transient Object[] placeholders;

        public InvalidValue(String messageKey, Object... placeholders) {
            super(messageKey);
            this.placeholders = placeholders;
        }
        public Object[] placeholders() { return placeholders; }
    }
}
