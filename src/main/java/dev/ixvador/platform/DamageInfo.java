package dev.ixvador.platform;

import dev.ixvador.util.Vec3;

/**
 * What a bot needs to know about damage it took, in neutral terms — the cause, whether it bypasses a shield, where it came from,
 * and the entities behind it.
 */
public interface DamageInfo {

    /** The category of the damage. */
    DamageKind kind();

    /** Whether the damage bypasses a shield. */
    boolean bypassesShield();

    /** Where the damage came from. */
    Vec3 sourcePosition();

    /**
     * The entity responsible for the damage. Differs from {@link #directEntity()} for ranged hits, where this is the shooter and
     * the direct entity is the projectile.
     */
    GameEntity causingEntity();

    /** The entity that directly dealt the damage — the attacker or the projectile. */
    GameEntity directEntity();
}
