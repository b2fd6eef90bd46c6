// Stand-in for the Paper API: how a YamlConfiguration reads and writes.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private boolean parseComments = true;

    YamlConfigurationOptions() {}

    public boolean parseComments() { return parseComments; }

    /** Keep the comments of a loaded document so that saving writes them back (default true). */
    public YamlConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }
}
