package dev.ixvador.platform;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

/** YAML documents: loaded from files or readers, freshly created, saved to files or strings. */
public interface YamlFiles {
    ConfigNode load(File file);

    ConfigNode load(Reader reader);

    ConfigNode create();

    /** Writes the tree to the file. */
    void save(ConfigNode root, File file) throws IOException;

    /**
     * The string form of save. Unlike save, it declares no IOException.
     */
    String saveToString(ConfigNode root);
}
