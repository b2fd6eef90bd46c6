// Stand-in for the Paper API: a piglin.
package org.bukkit.entity;

public interface Piglin extends PiglinAbstract {
}
