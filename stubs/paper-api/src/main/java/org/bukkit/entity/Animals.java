// Stand-in for the Paper API: an animal.
package org.bukkit.entity;

public interface Animals extends Ageable {
}
