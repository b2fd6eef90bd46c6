package dev.ixvador.paper;

import dev.ixvador.platform.ConfigNode;
import dev.ixvador.platform.YamlFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads never throw. A missing or unreadable source yields an empty tree, and unreadable ones are
 * logged as SEVERE.
 */
public final class BukkitYamlFiles implements YamlFiles {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("IxvaDor");

    @Override
    public ConfigNode load(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        // Comments are parsed so that saving this document keeps them.
        cfg.options().parseComments(true);
        try {
            cfg.load(file);
        } catch (FileNotFoundException ignored) {
            // empty document — caller decides what "missing file" means
        } catch (IOException | InvalidConfigurationException e) {
            // Unreadable YAML must not crash plugin enable. Fall back to an empty tree
            // so the plugin still loads, and log loudly so the user knows their config
            // is being ignored. We do NOT try to quarantine/repair here.
            LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
            return new BukkitConfigNode(new YamlConfiguration());
        }
        return new BukkitConfigNode(cfg);
    }

    @Override
    public ConfigNode load(Reader reader) {
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", e);
            // Same fallback as for files: a fresh empty tree, logged as SEVERE.
            return new BukkitConfigNode(new YamlConfiguration());
        }
        return new BukkitConfigNode(cfg);
    }

    @Override
    public ConfigNode create() {
        return new BukkitConfigNode(new YamlConfiguration());
    }

    @Override
    public void save(ConfigNode node, File file) throws IOException {
        // This writes the whole root document, even when the node is a subsection.
        root(node).save(file);
    }

    @Override
    public String saveToString(ConfigNode node) {
        return root(node).saveToString();
    }

    private static YamlConfiguration root(ConfigNode node) {
        // Any ConfigNode not created by this class fails this cast with ClassCastException.
        ConfigurationSection section = ((BukkitConfigNode) node).bukkit();
        // Serialises the whole document the node belongs to; anything but a YAML root is rejected.
        if (section.getRoot() instanceof YamlConfiguration yaml) return yaml;
        throw new IllegalArgumentException("not a YAML document: " + section.getCurrentPath());
    }
}
