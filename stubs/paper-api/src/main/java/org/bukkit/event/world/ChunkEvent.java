// Stand-in for the Paper API: an event about a chunk.
package org.bukkit.event.world;

public abstract class ChunkEvent extends WorldEvent {
}
