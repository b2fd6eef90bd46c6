// Stand-in for the Paper API: a parsed position; relative coordinates resolve against the source location.
package io.papermc.paper.command.brigadier.argument.resolvers;

import io.papermc.paper.math.FinePosition;

@FunctionalInterface
public interface FinePositionResolver extends ArgumentResolver<FinePosition> {
}
