// Stand-in for the Paper API: a thrown trident.
package org.bukkit.entity;

public interface Trident extends AbstractArrow {
}
