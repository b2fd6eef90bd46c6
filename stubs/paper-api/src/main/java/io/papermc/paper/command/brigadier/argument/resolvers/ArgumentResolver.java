// Stand-in for the Paper API: an argument value that is worked out against the command source when read.
package io.papermc.paper.command.brigadier.argument.resolvers;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

@FunctionalInterface
public interface ArgumentResolver<T> {
    T resolve(CommandSourceStack sourceStack) throws CommandSyntaxException;
}
