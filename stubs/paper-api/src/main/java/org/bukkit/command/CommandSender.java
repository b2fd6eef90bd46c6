// Stand-in for the Paper API: whoever runs commands (an Adventure Audience that receives replies).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String name);
}
