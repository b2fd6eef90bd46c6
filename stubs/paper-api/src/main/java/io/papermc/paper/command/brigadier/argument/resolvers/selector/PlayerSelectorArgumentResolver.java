// Stand-in for the Paper API: a parsed player selector; resolving finds no one = CommandSyntaxException.
package io.papermc.paper.command.brigadier.argument.resolvers.selector;

import java.util.List;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface PlayerSelectorArgumentResolver extends SelectorArgumentResolver<List<Player>> {
}
