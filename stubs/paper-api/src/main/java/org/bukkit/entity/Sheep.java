// Stand-in for the Paper API: a sheep.
package org.bukkit.entity;

public interface Sheep extends Animals {
}
