/*
 * Maps each neutral Effect to the Bukkit potion effect type of the same meaning.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.Effect;

import org.bukkit.potion.PotionEffectType;

/** Maps the neutral {@link Effect} ids to Bukkit {@link PotionEffectType}s. */
public final class PaperEffects {

    /**
     * Static lookups only, so no instances are ever created.
     */
    private PaperEffects() {}

    /** The Bukkit {@link PotionEffectType} for a {@link Effect}. */
    public static PotionEffectType type(Effect effect) {
        // The switch has no default, so every Effect constant needs its own case here for this to
        // compile.
        return switch (effect) {
            case ABSORPTION -> PotionEffectType.ABSORPTION;
            case BLINDNESS -> PotionEffectType.BLINDNESS;
            case DOLPHINS_GRACE -> PotionEffectType.DOLPHINS_GRACE;
            case FIRE_RESISTANCE -> PotionEffectType.FIRE_RESISTANCE;
            case INVISIBILITY -> PotionEffectType.INVISIBILITY;
            case JUMP_BOOST -> PotionEffectType.JUMP_BOOST;
            case REGENERATION -> PotionEffectType.REGENERATION;
            case SLOWNESS -> PotionEffectType.SLOWNESS;
            case SPEED -> PotionEffectType.SPEED;
            case STRENGTH -> PotionEffectType.STRENGTH;
            case WEAKNESS -> PotionEffectType.WEAKNESS;
        };
    }
}
