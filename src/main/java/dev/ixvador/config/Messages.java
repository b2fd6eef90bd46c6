/*
 * Installs and upgrades the bundled language files in a lang folder, then builds one flat
 * key-to-text map for the chosen language and renders its entries as MiniMessage components. For
 * each bundled language, install copies the file if it is missing, or calls update if it is older;
 * update backs up the old file, takes a fresh bundled copy and puts the user's texts back into it.
 * load layers bundled English, the bundled language and the user's file into values, with later
 * layers overriding earlier ones. get, lines, prefixed and send all read that map through raw, so
 * before load they only echo the key.
 */
package dev.ixvador.config;

import dev.ixvador.bot.BotDifficulty;
import dev.ixvador.config.upgrade.FileVersions;
import dev.ixvador.config.upgrade.LanguageUpgrade;
import dev.ixvador.platform.ConfigNode;
import dev.ixvador.platform.YamlFiles;
import dev.ixvador.util.SafeFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Logger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** Loads, finds and queries the language files in {@code lang/}. */
public final class Messages {
    /**
     * Used when no language is given or the requested one isn't found. Bundled English is always
     * loaded first as the base layer.
     */
    public static final String DEFAULT_LANGUAGE = "en";
    /**
     * Only these languages are copied and upgraded by install; available also lists any other .yml
     * file found in the folder.
     */
    public static final List<String> BUNDLED_LANGUAGES = List.of("en", "pt-br", "fr", "ru", "zh-cn");
    public static final String FOLDER = "lang";

    private final MiniMessage mini = MiniMessage.miniMessage();
    /**
     * Flat map from key to raw MiniMessage text; load fills it, and only entries for which
     * isString holds are stored.
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * Read from the prefix key at the end of load; it stays empty before that or when the key is
     * absent.
     */
    private String prefix = "";
    private String language = DEFAULT_LANGUAGE;

    /**
     * Example: " PT_BR " becomes "pt-br", which matches the bundled file name; null gives en
     * instead of failing.
     */
    public static String normalize(String language) {
        return language == null ? DEFAULT_LANGUAGE
                : language.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * Path passed to the resources function, for example lang/fr.yml.
     */
    private static String resource(String language) {
        return FOLDER + "/" + language + ".yml";
    }

    /** Copies the bundled languages next to the user's config and updates them when they change. */
    public static void install(YamlFiles yaml, File langDir, Function<String,InputStream> resources,
                               Logger logger) {
        // Stops at once if the folder is neither present nor creatable, since no file below it
        // could be written.
        if (!langDir.isDirectory() && !langDir.mkdirs()) {
            logger.warning("Could not create the lang folder.");
            return;
        }
        for (String lang : BUNDLED_LANGUAGES) {
            File file = new File(langDir, lang + ".yml");
            // A language whose bundled resource is absent or unreadable is skipped.
            ConfigNode bundled = bundled(yaml, resources, lang, logger);
            if (bundled == null) continue;
            try {
                if (file.exists()) {
                    ConfigNode own = yaml.load(file);
                    int current = LanguageUpgrade.VERSIONS.versionOf(own);
                    // A user file that fails to parse is left as it is, with a warning, instead of
                    // being upgraded.
                    if (FileVersions.unreadable(own, file)) {
                        logger.warning("lang/" + file.getName() + " can't be read (see the error above), so it isn't updated: fix it and restart.");
                        continue;
                    }
                    // Upgrades only when the user's version is below the bundled one; a bundled
                    // file without the version key counts as 1. Example: user at 2 and bundled at
                    // 3 runs update, while user at 3 does nothing.
                    if (current < bundled.getInt(LanguageUpgrade.VERSIONS.key(), 1))
                        update(yaml, file, own, current, resources, lang, logger);
                } else {
                    // A new language gets a byte-for-byte copy of the bundled file, including its
                    // comments.
                    copyBundled(resources, lang, file);
                }
            } catch (IOException e) {
                // A write failure affects only this language; the loop goes on with the next one.
                logger.warning("Could not write lang/" + file.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Merges the translator's saved texts into the refreshed file and keeps the previous version in
     * {@code lang/old/}. Texts reset since the old version take the bundled text instead.
     */
    private static void update(YamlFiles yaml, File file, ConfigNode own, int current,
                               Function<String,InputStream> resources, String lang, Logger logger)
        throws IOException {
        // Applies the version upgrade to the user's node in memory before it is compared with the
        // fresh bundled keys below.
        LanguageUpgrade.VERSIONS.upgrade(own);

        File old = new File(file.getParentFile(), "old");
        Files.createDirectories(old.toPath());
        // The backup name carries the old version, for example fr-v2.yml; an existing backup of
        // the same name is overwritten.
        File backup = new File(old, lang + "-v" + current + ".yml");
        Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // The merge is built in a temporary file in the same folder; the finally block deletes it
        // whether or not it was moved into place.
        File temporary = Files.createTempFile(file.getParentFile().toPath(), lang + "-", ".tmp").toFile();
        try {
            copyBundled(resources, lang, temporary);
            ConfigNode merged = yaml.load(temporary);
            Set<String> reset = LanguageUpgrade.resetSince(current);
            // A user text is carried over only if the bundled file still has that key as a
            // non-section value, the user value isn't a section, it isn't the version key, and it
            // hasn't been reset since the user's version. Everything else keeps the bundled text,
            // so removed keys drop out and new keys appear.
            for (String key : own.keys(true)) {
                Object text = own.get(key);
                boolean known = merged.contains(key) && !(merged.get(key) instanceof ConfigNode);
                if (known && !(text instanceof ConfigNode) && !key.equals(LanguageUpgrade.VERSIONS.key())
                    && !reset.contains(key))
                    merged.set(key, text);
            }
            yaml.save(merged, temporary);
            SafeFiles.replace(temporary.toPath(), file.toPath());
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }

        logger.info("lang/" + file.getName() + " updated to version " + LanguageUpgrade.VERSIONS.latest()
                + ", keeping your texts; the previous one is in lang/old/" + backup.getName() + ".");
    }

    private static void copyBundled(Function<String,InputStream> resources, String lang, File file)
        throws IOException {
        try (InputStream in = resources.apply(resource(lang))) {
            // A missing resource is turned into an IOException, which install catches and logs for
            // that language alone.
            if (in == null) throw new IOException("Missing bundled language " + lang);
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The languages available: the bundled ones plus anything in the folder. */
    public static List<String> available(File langDir) {
        // The TreeSet sorts the names and removes duplicates, so a user's copy of a bundled
        // language is listed once.
        TreeSet<String> out = new TreeSet<>(BUNDLED_LANGUAGES);
        File[] files = langDir.listFiles((dir, name) -> name.endsWith(".yml"));
        // listFiles gives null if the folder is absent or can't be read, and then only the bundled
        // list is returned. Each name loses its four-character .yml ending and is normalized, so
        // PT_BR.yml is listed as pt-br.
        if (files != null) for (File f : files)
            out.add(normalize(f.getName().substring(0, f.getName().length() - 4)));
        return new ArrayList<>(out);
    }

    private static ConfigNode bundled(YamlFiles yaml, Function<String,InputStream> resources,
                                      String lang, Logger logger) {
        try (InputStream in = resources.apply(resource(lang))) {
            // Null means there is no bundled copy; load uses this to decide whether a language
            // exists.
            if (in == null) return null;
            return yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warning("Could not read the bundled language " + lang + ": " + e.getMessage());
            return null;
        }
    }

    /** Loads {@code lang} on top of English and the bundled copy, so nothing is ever missing. */
    public void load(YamlFiles yaml, File langDir, String requested,
                     Function<String,InputStream> resources, Logger logger) {
        String lang = normalize(requested);
        File file = new File(langDir, lang + ".yml");
        // A language counts as present if it is bundled or has a file in lang/; otherwise
        // everything falls back to en.
        ConfigNode own = bundled(yaml, resources, lang, logger);
        if (own == null && !file.exists()) {
            logger.warning("Language '" + lang + "' not found in lang/; using en.");
            lang = DEFAULT_LANGUAGE;
            file = new File(langDir, lang + ".yml");
            own = null;
        }
        // Cleared first so that keys from a previously loaded language don't survive a switch.
        values.clear();
        // Layers go from least to most specific, and each put overwrites earlier keys. Example: a
        // key missing from fr.yml still shows its English text.
        put(bundled(yaml, resources, DEFAULT_LANGUAGE, logger));
        if (!lang.equals(DEFAULT_LANGUAGE)) put(own);
        // For en this puts the user's en.yml on top of the bundled English.
        if (file.exists()) put(yaml.load(file));
        language = lang;
        prefix = values.getOrDefault("prefix", "");
    }

    /**
     * Null layers are skipped, since bundled returns null for unknown languages.
     */
    private void put(ConfigNode cfg) {
        if (cfg == null) return;
        for (String key : cfg.keys(true))
            if (cfg.isString(key)) values.put(key, cfg.getString(key));
    }

    public String language() { return language; }
    /**
     * An unknown key returns the key itself, so a missing text shows up on screen instead of
     * throwing.
     */
    public String raw(String key) { return values.getOrDefault(key, key); }

    /** The message with {@code <...>} placeholders merged in. Falls back to the key. */
    public Component get(String key, TagResolver... resolvers) {
        return mini.deserialize(raw(key), TagResolver.resolver(resolvers));
    }

    /** Several lines, one message per line, for longer text. */
    public List<Component> lines(String key, TagResolver... resolvers) {
        TagResolver all = TagResolver.resolver(resolvers);
        List<Component> out = new ArrayList<>();
        // Each line is parsed on its own after splitting on newline characters, so a tag opened on
        // one line doesn't carry into the next.
        for (String line : raw(key).split("\n"))
            out.add(mini.deserialize(line, all));
        return out;
    }

    /** A chat message, with the configured prefix. */
    public Component prefixed(String key, TagResolver... resolvers) {
        // The prefix and the text are parsed as one string, so a tag left open in the prefix also
        // styles the message.
        return mini.deserialize(prefix + raw(key), TagResolver.resolver(resolvers));
    }
    public void send(Audience to, String key, TagResolver... resolvers) {
        to.sendMessage(prefixed(key, resolvers));
    }

    public String yesNo(boolean value) { return raw(value ? "common.yes" : "common.no"); }
    public String onOff(boolean value) { return raw(value ? "common.on" : "common.off"); }

    /** A difficulty level in the loaded language. */
    public String difficulty(BotDifficulty d) { return raw("difficulty." + d.configName()); }

    /** An option in the loaded language, the way it appears in the menu. */
    public String optionName(Setting<?> setting) {
        return raw("options." + setting.key() + ".name");
    }

    /** The reason a value was rejected, in the loaded language, with its placeholders filled in. */
    public Component invalidValue(Setting.InvalidValue e) {
        // Placeholders arrive as alternating name and value entries, and the i + 1 bound ignores a
        // trailing name with no value. Example: {min, 0, max, 10} gives min=0 and max=10.
        Object[] args = e.placeholders();
        List<TagResolver> resolvers = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2)
            resolvers.add(p(String.valueOf(args[i]), args[i + 1]));
        // The exception's message is a message key and is looked up like any other key.
        return get(e.getMessage(), resolvers.toArray(TagResolver[]::new));
    }

    /** A placeholder that keeps the value on screen instead of interpreting it as tags. */
    public static TagResolver p(String name, Object value) {
        // String.valueOf turns a null value into the text null instead of failing.
        return Placeholder.unparsed(name, String.valueOf(value));
    }
    /**
     * Inserts an already-built component, keeping its styling.
     */
    public static TagResolver c(String name, Component value) {
        return Placeholder.component(name, value);
    }
}
