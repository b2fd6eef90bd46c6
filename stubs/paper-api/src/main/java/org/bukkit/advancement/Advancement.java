// Stand-in for the Paper API: an advancement the server knows.
package org.bukkit.advancement;

import org.bukkit.Keyed;

public interface Advancement extends Keyed {
}
