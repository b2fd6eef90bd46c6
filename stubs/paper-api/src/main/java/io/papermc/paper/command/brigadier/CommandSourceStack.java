// Stand-in for the Paper API: who runs a command, as whom, and where; implemented by the stand-in server.
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

public interface CommandSourceStack {
    /** Where the command runs: the executor's location, or the main world's spawn for the console. */
    Location getLocation();
    CommandSender getSender();
    /** The entity the command runs as, or null (the console). */
    Entity getExecutor();
}
