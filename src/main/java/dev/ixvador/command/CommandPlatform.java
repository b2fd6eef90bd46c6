/*
 * Abstracts a command source type S so that command code can get the sender, the executing player
 * and their locations, check permissions, and register and read player, position and item
 * arguments.
 */
package dev.ixvador.command;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.Place;

import net.kyori.adventure.audience.Audience;

public interface CommandPlatform<S> {
    Audience sender(S source);
    GamePlayer playerSender(S source);
    GamePlayer playerExecutor(S source);
    Place location(S source);
    Place executorLocation(S source);
    boolean hasPermission(S source, String permission);

    ArgumentType<?> playerArgument();
    /**
     * Player and position reads can throw CommandSyntaxException, but item reads declare no
     * exception.
     */
    GamePlayer player(CommandContext<S> context, String name) throws CommandSyntaxException;
    ArgumentType<?> positionArgument();
    Place position(CommandContext<S> context, String name) throws CommandSyntaxException;
    ArgumentType<?> itemArgument();
    GameItem item(CommandContext<S> context, String name);
}
