// Stand-in for the Paper API: an entity that can be ridden.
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
