package dev.ixvador.host;

import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GameProjectile;

/** Aim diagnostics: the shot-chance computation and projectile tracking. */
public interface AimDiagnostics {

    /**
     * The chance a bot takes a shot, given its {@code normal} chance.
     */
    double shotChance(double normal);

    /**
     * Track a bot-fired projectile. Diagnostics only.
     */
    void track(GameProjectile projectile, String shooter, GameLiving target);
}
