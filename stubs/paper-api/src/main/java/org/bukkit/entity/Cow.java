// Stand-in for the Paper API: a cow.
package org.bukkit.entity;

public interface Cow extends Animals {
}
