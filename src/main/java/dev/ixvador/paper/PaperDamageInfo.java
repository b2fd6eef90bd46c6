/*
 * Presents a Paper DamageSource as neutral damage data: its kind, whether shields are bypassed,
 * where it came from, and which entities caused it and dealt it.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.DamageInfo;
import dev.ixvador.platform.DamageKind;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.util.Vec3;

import org.bukkit.Location;
import org.bukkit.damage.DamageSource;
import org.bukkit.tag.DamageTypeTags;

/** A Paper {@link DamageSource} as the neutral {@link DamageInfo} view game code reads. */
public record PaperDamageInfo(DamageSource bukkit) implements DamageInfo {

    /** The Bukkit {@link DamageSource} behind a neutral {@link DamageInfo}. */
    public static DamageSource bukkit(DamageInfo source) {
        // Any other DamageInfo implementation makes the cast throw ClassCastException.
        return ((PaperDamageInfo) source).bukkit();
    }

    @Override
    public DamageKind kind() {
        // Damage types that PaperDamage does not map come back as OTHER.
        return PaperDamage.kind(bukkit.getDamageType());
    }

    @Override
    public boolean bypassesShield() {
        // Decided by membership in Bukkit's bypasses-shield damage type tag.
        return DamageTypeTags.BYPASSES_SHIELD.isTagged(bukkit.getDamageType());
    }

    @Override
    public Vec3 sourcePosition() {
        Location location = bukkit.getSourceLocation();
        // Null when the source has no location.
        return location == null ? null : new Vec3(location.getX(), location.getY(), location.getZ());
    }

    @Override
    public GameEntity causingEntity() {
        // The entity responsible for the damage, such as the shooter of an arrow, as opposed to
        // the direct entity that struck.
        return PaperEntities.of(bukkit.getCausingEntity());
    }

    @Override
    public GameEntity directEntity() {
        return PaperEntities.of(bukkit.getDirectEntity());
    }
}
