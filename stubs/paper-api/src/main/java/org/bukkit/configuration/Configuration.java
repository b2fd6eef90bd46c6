// Stand-in for the Paper API: the root section of a configuration.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
}
