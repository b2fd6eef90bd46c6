// Stand-in for the Paper API: a living entity, implemented by the stand-in server.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
    double getEyeHeight();
    Location getEyeLocation();
    boolean hasLineOfSight(Entity other);
    boolean isGliding();
    void setGliding(boolean gliding);
    boolean isClimbing();
    int getRemainingAir();
    void setRemainingAir(int ticks);
    int getMaximumAir();
    int getNoDamageTicks();
    int getMaximumNoDamageTicks();
    void swingMainHand();
    void knockback(double strength, double directionX, double directionZ);
    void setBodyYaw(float yaw);
    boolean hasPotionEffect(PotionEffectType type);
    /** The active effect of the type, or null. */
    PotionEffect getPotionEffect(PotionEffectType type);
    boolean addPotionEffect(PotionEffect effect);
    Collection<PotionEffect> getActivePotionEffects();
    EntityEquipment getEquipment();
    void startUsingItem(EquipmentSlot hand);
    boolean hasActiveItem();
    /** The item being used (eaten, drawn, blocked with), or an empty stack. */
    ItemStack getActiveItem();
    void clearActiveItem();
    void playPickupItemAnimation(Item item, int quantity);
    /** The player who last hurt this entity (the game's kill credit), or null. */
    Player getKiller();
    void setCanPickupItems(boolean pickup);
}
