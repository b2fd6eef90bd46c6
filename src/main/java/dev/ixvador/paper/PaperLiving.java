/*
 * Wraps a Bukkit LivingEntity as a GameLiving, turning platform values into Bukkit ones on each
 * call. Attributes are looked up in the registry by minecraft key, equipment slots by constant
 * name, effects through PaperEffects and damage types through PaperDamage. Items pass through
 * PaperItems and other entities through PaperEntities. Active effects can be taken as a snapshot
 * and added back later.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.Attr;
import dev.ixvador.platform.DamageKind;
import dev.ixvador.platform.Effect;
import dev.ixvador.platform.EffectsSnapshot;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameItemEntity;
import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GameProjectile;
import dev.ixvador.platform.ProjectileKind;
import dev.ixvador.util.Vec3;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

/** A Bukkit {@link LivingEntity} as a {@link GameLiving}. */
public class PaperLiving extends PaperEntity implements GameLiving {

    /** The active effects {@link #saveEffects()} took. */
    private record Effects(List<PotionEffect> effects) implements EffectsSnapshot {}

    /**
     * Package-private, so only PaperEntities creates it and each entity keeps one wrapper.
     */
    PaperLiving(LivingEntity living) { super(living); }

    @Override
    public LivingEntity bukkit() { return (LivingEntity) entity; }

    /** The Bukkit attribute under the same key. */
    static Attribute attribute(Attr attr) { return Registry.ATTRIBUTE.getOrThrow(NamespacedKey.minecraft(attr.key())); }

    /** The slots share their constant names. */
    static EquipmentSlot slot(EquipSlot slot) { return EquipmentSlot.valueOf(slot.name()); }

    @Override
    public double eyeHeight() { return bukkit().getEyeHeight(); }

    @Override
    public double health() { return bukkit().getHealth(); }

    /**
     * Assumes the entity has MAX_HEALTH; unlike attribute(Attr, double), there is no fallback when
     * getAttribute gives null.
     */
    @Override
    public double maxHealth() { return bukkit().getAttribute(Attribute.MAX_HEALTH).getValue(); }

    @Override
    public void setHealth(double health) { bukkit().setHealth(health); }

    @Override
    public boolean hasLineOfSight(GameEntity other) { return bukkit().hasLineOfSight(PaperEntities.bukkit(other)); }

    @Override
    public boolean isGliding() { return bukkit().isGliding(); }

    @Override
    public void setGliding(boolean gliding) { bukkit().setGliding(gliding); }

    @Override
    public boolean isClimbing() { return bukkit().isClimbing(); }

    @Override
    public int remainingAir() { return bukkit().getRemainingAir(); }

    @Override
    public int maximumAir() { return bukkit().getMaximumAir(); }

    @Override
    public void setRemainingAir(int ticks) { bukkit().setRemainingAir(ticks); }

    @Override
    public int noDamageTicks() { return bukkit().getNoDamageTicks(); }

    @Override
    public int maximumNoDamageTicks() { return bukkit().getMaximumNoDamageTicks(); }

    @Override
    public void swingMainHand() { bukkit().swingMainHand(); }

    @Override
    public void knockback(double strength, double dirX, double dirZ) { bukkit().knockback(strength, dirX, dirZ); }

    @Override
    public boolean hasEffect(Effect effect) { return bukkit().hasPotionEffect(PaperEffects.type(effect)); }

    @Override
    public boolean effectParticles(Effect effect) {
        PotionEffect active = bukkit().getPotionEffect(PaperEffects.type(effect));
        // False both when the effect is absent and when it is active without particles.
        return active != null && active.hasParticles();
    }

    /** The amplifier, or -1 without the effect (the core reads -1 as absent). */
    @Override
    public int effectAmplifier(Effect effect) {
        PotionEffect active = bukkit().getPotionEffect(PaperEffects.type(effect));
        return active == null ? -1 : active.getAmplifier();
    }

    @Override
    public void addEffect(Effect effect, int duration, int amplifier) {
        // Bukkit's three-argument PotionEffect takes the duration in ticks and uses its default
        // ambient and particle settings.
        bukkit().addPotionEffect(new PotionEffect(PaperEffects.type(effect), duration, amplifier));
    }

    @Override
    public void setBodyYaw(float yaw) { bukkit().setBodyYaw(yaw); }

    @Override
    public void damage(double amount, DamageKind kind, GameEntity source, GameEntity inflictor) {
        // The builder starts from the damage type alone; the causing and direct entities are added
        // only when given.
        DamageSource.Builder damage = DamageSource.builder(PaperDamage.type(kind));
        // Damage with no entity behind it (starving) leaves both out.
        if (source != null) damage.withCausingEntity(PaperEntities.bukkit(source));
        // The causing entity is the one responsible and the direct one is what struck; for an
        // arrow hit, source would be the shooter and inflictor the arrow.
        if (inflictor != null) damage.withDirectEntity(PaperEntities.bukkit(inflictor));
        bukkit().damage(amount, damage.build());
    }

    @Override
    public GameItem item(EquipSlot slot) { return PaperItems.of(bukkit().getEquipment().getItem(slot(slot))); }

    @Override
    public void setItem(EquipSlot slot, GameItem item, boolean silent) {
        // Bukkit's silent flag controls whether the equip sound is played.
        bukkit().getEquipment().setItem(slot(slot), PaperItems.stack(item), silent);
    }

    @Override
    public void startUsingItem(EquipSlot hand) { bukkit().startUsingItem(slot(hand)); }

    @Override
    public boolean hasActiveItem() { return bukkit().hasActiveItem(); }

    @Override
    public GameItem activeItem() { return PaperItems.of(bukkit().getActiveItem()); }

    @Override
    public void clearActiveItem() { bukkit().clearActiveItem(); }

    @Override
    public double attribute(Attr attr, double fallback) {
        AttributeInstance instance = bukkit().getAttribute(attribute(attr));
        // Null means the entity lacks the attribute, so the caller's fallback is returned; for
        // example, attribute(x, 4.0) on such an entity gives 4.0.
        return instance == null ? fallback : instance.getValue();
    }

    @Override
    public void ensureAttribute(Attr attr, double value) {
        // Registering first lets setAttributeBase find an instance; without it getAttribute would
        // be null and the call below would throw.
        if (bukkit().getAttribute(attribute(attr)) == null) bukkit().registerAttribute(attribute(attr));
        setAttributeBase(attr, value);
    }

    /**
     * Throws when the entity lacks the attribute, so callers unsure of it should use
     * ensureAttribute.
     */
    @Override
    public void setAttributeBase(Attr attr, double value) { bukkit().getAttribute(attribute(attr)).setBaseValue(value); }

    @Override
    public void playPickupAnimation(GameItemEntity item, int amount) {
        // The item must be a PaperItemEntity from PaperEntities; any other GameItemEntity fails
        // the cast.
        bukkit().playPickupItemAnimation(((PaperItemEntity) item).bukkit(), amount);
    }

    @Override
    public GameProjectile launchProjectile(ProjectileKind kind, Vec3 velocity) {
        // The switch has no default, so every ProjectileKind needs its own case for this to
        // compile.
        Class<? extends Projectile> type = switch (kind) {
            case ARROW -> Arrow.class;
            case TRIDENT -> Trident.class;
            case ENDER_PEARL -> EnderPearl.class;
        };
        // The launched entity goes through PaperEntities, so later lookups of it return this same
        // wrapper.
        return (GameProjectile) PaperEntities.of(bukkit().launchProjectile(type, new Vector(velocity.x(), velocity.y(), velocity.z())));
    }

    /**
     * List.copyOf freezes the effects active now, so later changes on the entity leave the
     * snapshot as it was.
     */
    @Override
    public EffectsSnapshot saveEffects() { return new Effects(List.copyOf(bukkit().getActivePotionEffects())); }

    @Override
    public void restoreEffects(EffectsSnapshot snapshot) {
        // Adds each saved effect back without removing effects gained since the save; the snapshot
        // must come from saveEffects here, or the cast fails.
        for (PotionEffect effect : ((Effects) snapshot).effects()) bukkit().addPotionEffect(effect);
    }
}
