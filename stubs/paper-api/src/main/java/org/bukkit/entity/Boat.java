// Stand-in for the Paper API: a boat.
package org.bukkit.entity;

public interface Boat extends Vehicle {
}
