// Stand-in for the Paper API: a pig.
package org.bukkit.entity;

public interface Pig extends Animals {
}
