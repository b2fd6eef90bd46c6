// Stand-in for the Paper API: a creaking.
package org.bukkit.entity;

public interface Creaking extends Monster {
}
