// Stand-in for the Paper API: a position with double coordinates.
package io.papermc.paper.math;

public interface FinePosition extends Position {
}
