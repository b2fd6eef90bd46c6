// Stand-in for the Paper API: a parsed entity selector.
package io.papermc.paper.command.brigadier.argument.resolvers.selector;

import io.papermc.paper.command.brigadier.argument.resolvers.ArgumentResolver;

public interface SelectorArgumentResolver<T> extends ArgumentResolver<T> {
}
