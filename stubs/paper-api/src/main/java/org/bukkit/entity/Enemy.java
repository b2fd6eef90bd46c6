// Stand-in for the Paper API: an entity hostile to players.
package org.bukkit.entity;

public interface Enemy extends LivingEntity {
}
