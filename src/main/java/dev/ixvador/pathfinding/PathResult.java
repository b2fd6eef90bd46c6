package dev.ixvador.pathfinding;

import dev.ixvador.util.Pos;

import java.util.List;
import java.util.Set;

/** Outcome of one A* run. */
public record PathResult(List<Pos> path, Set<Pos> toMine, Set<Pos> toPlace, boolean complete, int nodesExplored, long timeMs) {
}
