// Stand-in for the Paper API: whoever runs commands (an Adventure Audience that receives replies).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    String getName();
    /** The name as a component: an entity's custom name, else its type's translated name (a player's name). */
    Component name();
    boolean hasPermission(String name);
}
