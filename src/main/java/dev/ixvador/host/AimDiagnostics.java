package dev.ixvador.host;

import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GameProjectile;

/** Aim diagnostics: the shot-chance computation and projectile tracking. */
public interface AimDiagnostics {

    /**
     * The chance a bot at {@code distance} blocks takes a shot.
     */
    double shotChance(double distance);

    /**
     * Track a bot-fired projectile. Diagnostics only.
     */
    void track(GameProjectile projectile, String shooter, GameLiving target);
}
