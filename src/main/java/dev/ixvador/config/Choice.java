package dev.ixvador.config;

import java.util.List;
import java.util.Locale;

/** A value that can be written in the configuration file. */
public interface Choice {
    String configName();
    /**
     * By default the only alias is the config name in lower case.
     */
    default List<String> aliases() { return List.of(configName().toLowerCase(Locale.ROOT)); }
}
