// Stand-in for the Paper API: a hoglin.
package org.bukkit.entity;

public interface Hoglin extends Animals, Enemy {
}
