package dev.ixvador.platform;

/**
 * An opaque snapshot of a living entity's active status effects, taken by {@link GameLiving#saveEffects()} and applied again by
 * {@link GameLiving#restoreEffects(EffectsSnapshot)}.
 */
public interface EffectsSnapshot {
}
