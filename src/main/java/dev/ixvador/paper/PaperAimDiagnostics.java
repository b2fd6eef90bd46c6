/*
 * Forwards aim diagnostics to AimDebug, unwrapping projectiles and targets into Bukkit entities
 * through PaperEntities.bukkit, and passes shot chance through unchanged.
 */
package dev.ixvador.paper;

import dev.ixvador.debug.AimDebug;
import dev.ixvador.host.AimDiagnostics;
import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GameProjectile;

/** {@link AimDiagnostics} backed by {@link AimDebug}. */
public final class PaperAimDiagnostics implements AimDiagnostics {

    @Override
    public double shotChance(double normal) {
        return AimDebug.shotChance(normal);
    }

    @Override
    public void track(GameProjectile projectile, String shooter, GameLiving target) {
        AimDebug.track(PaperEntities.bukkit(projectile), shooter, PaperEntities.bukkit(target));
    }
}
