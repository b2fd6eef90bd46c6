// Stand-in for the Paper API: a flying firework rocket.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Projectile {
    void setFireworkMeta(FireworkMeta meta);
    void setShotAtAngle(boolean shotAtAngle);
}
