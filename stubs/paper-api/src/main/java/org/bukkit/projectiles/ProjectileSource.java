// Stand-in for the Paper API: something that launches projectiles.
package org.bukkit.projectiles;

import org.bukkit.entity.Projectile;
import org.bukkit.util.Vector;

public interface ProjectileSource {
    /** Launches a projectile of the type from this source's eyes, with the given velocity. */
    <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity);
}
