package dev.ixvador.platform;

import dev.ixvador.util.Vec3;

/**
 * A living entity — a {@link GameEntity} with health, status effects, equipment and attributes.
 */
public interface GameLiving extends GameEntity {
    /** The distance from the feet to the eyes, in blocks. */
    double eyeHeight();

    /** The eye position — {@link #position()} lifted by {@link #eyeHeight()}. */
    default Vec3 eyePosition() {
        // Lifts only the y coordinate, and eyeHeight() is read on each call. For example, a
        // position of (10, 64, 5) with an eye height of 1.62 gives (10, 65.62, 5). The x and z of
        // position() are kept unchanged, so this point sits straight above the feet.
        return position().add(0, eyeHeight(), 0);
    }

    /** The current health. */
    double health();

    /** The maximum health. */
    double maxHealth();

    /** Sets the health. */
    void setHealth(double health);

    /** Whether this entity has line of sight to {@code other}. */
    boolean hasLineOfSight(GameEntity other);

    /** Whether the entity is gliding. */
    boolean isGliding();
    /**
     * Pairs with isGliding(). Only the flag is set here; equipment is not checked.
     */
    void setGliding(boolean gliding);

    /** Whether the entity is climbing. */
    boolean isClimbing();

    /** The remaining air, in ticks. */
    int remainingAir();
    /** The maximum air. */
    int maximumAir();
    /**
     * In ticks, the same unit as remainingAir(). maximumAir() is the full-air value, so a caller
     * can top the entity up by passing maximumAir().
     */
    void setRemainingAir(int ticks);

    /** Invulnerability ticks left after taking damage. */
    int noDamageTicks();
    /** The maximum invulnerability ticks after a hit. */
    int maximumNoDamageTicks();

    /** Swings the main hand. */
    void swingMainHand();

    /** Knocks the entity back with {@code strength} in the {@code (dirX, dirZ)} direction. */
    void knockback(double strength, double dirX, double dirZ);

    /** Whether the entity has {@code effect}. */
    boolean hasEffect(Effect effect);

    /** Whether {@code effect} shows particles. */
    boolean effectParticles(Effect effect);

    /** The amplifier of {@code effect}. */
    int effectAmplifier(Effect effect);

    /** Adds {@code effect} for {@code duration} ticks at the level {@code amplifier}. */
    void addEffect(Effect effect, int duration, int amplifier);

    /** Sets the body yaw. */
    void setBodyYaw(float yaw);

    /** Damages the entity, attributed to {@code source} and {@code inflictor}. */
    void damage(double amount, DamageKind kind, GameEntity source, GameEntity inflictor);

    // --- equipment / use ---

    /** The item in {@code slot}. */
    GameItem item(EquipSlot slot);

    /** Sets the item in {@code slot}, silently when {@code silent}. */
    void setItem(EquipSlot slot, GameItem item, boolean silent);

    /** Starts using the item in {@code hand}. */
    void startUsingItem(EquipSlot hand);

    /** Whether the entity is using an item. */
    boolean hasActiveItem();

    /** The item being used. */
    GameItem activeItem();

    /** Stops using the active item. */
    void clearActiveItem();

    // --- attributes ---

    /** The value of {@code attr}, or {@code fallback} when the attribute does not apply. */
    double attribute(Attr attr, double fallback);

    /** Makes sure the entity has the {@code attr} attribute, with {@code value}. */
    void ensureAttribute(Attr attr, double value);

    /** Sets the base value of the {@code attr} attribute. */
    void setAttributeBase(Attr attr, double value);

    // --- game actions ---

    /** Plays the pickup animation of {@code item} flying into this entity. */
    void playPickupAnimation(GameItemEntity item, int amount);

    /** Launches a projectile of {@code kind} from this entity with {@code velocity}. */
    GameProjectile launchProjectile(ProjectileKind kind, Vec3 velocity);

    /** Snapshots every active status effect on this entity. */
    EffectsSnapshot saveEffects();

    /** Restores the effects recorded in {@code snapshot}, paired with {@link #saveEffects()}. */
    void restoreEffects(EffectsSnapshot snapshot);
}
