// Stand-in for the Paper API: a zoglin.
package org.bukkit.entity;

public interface Zoglin extends Monster, Ageable {
}
