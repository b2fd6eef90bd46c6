package dev.ixvador.paper;

import dev.ixvador.platform.DamageKind;

import org.bukkit.damage.DamageType;

/**
 * Maps Bukkit’s {@link DamageType} registry keys to the neutral {@link
 * DamageKind}, so game code judges a hit by kind rather than by registry key.
 */
public final class PaperDamage {

    private PaperDamage() {}

    /** The Bukkit {@link DamageType} for a {@code kind}. */
    public static DamageType type(DamageKind kind) {
        // No default branch, so every DamageKind must have a case here or the code fails to
        // compile.
        return switch (kind) {
            case PLAYER_ATTACK -> DamageType.PLAYER_ATTACK;
            case ENDER_PEARL -> DamageType.ENDER_PEARL;
            case STARVE -> DamageType.STARVE;
            case FALL -> DamageType.FALL;
            case ON_FIRE -> DamageType.ON_FIRE;
            case IN_FIRE -> DamageType.IN_FIRE;
            case LAVA -> DamageType.LAVA;
            case OUT_OF_WORLD -> DamageType.OUT_OF_WORLD;
            case GENERIC_KILL -> DamageType.GENERIC_KILL;
            case MAGIC -> DamageType.MAGIC;
            case INDIRECT_MAGIC -> DamageType.INDIRECT_MAGIC;
            case DROWN -> DamageType.DROWN;
            case MOB_ATTACK -> DamageType.MOB_ATTACK;
            case SPEAR -> DamageType.SPEAR;
            // OTHER maps to GENERIC, so converting back gives OTHER again.
            case OTHER -> DamageType.GENERIC;
        };
    }

    /** The {@link DamageKind} for a Bukkit {@code type}. */
    public static DamageKind kind(DamageType type) {
        // Linear search through the kinds in their declared order, using type() as the only
        // mapping.
        for (DamageKind kind : DamageKind.values()) {
            // OTHER is skipped, so GENERIC and any unlisted type fall through to OTHER. For
            // example, FALL gives FALL and CACTUS gives OTHER.
            if (kind != DamageKind.OTHER && type(kind).equals(type)) {
                return kind;
            }
        }
        return DamageKind.OTHER;
    }
}
