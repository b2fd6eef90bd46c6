// Stand-in for the Paper server: a living entity: health, attributes, equipment, effects, damage and death.
package dev.ixvador.standin;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class StandinLiving extends StandinEntity implements LivingEntity {
    private final Map<Attribute, Attr> attributes = new LinkedHashMap<>();
    final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    EntityEquipment equipment = new StandinInventory.Equipment(this, null);
    double health;
    boolean dead;
    private double lastDamage;
    private int noDamageTicks, air = 300, killerTicks;
    private boolean gliding, pickup = true;
    private EquipmentSlot activeHand;
    private Player killer;

    StandinLiving(StandinWorld world, Location at, EntityType type, UUID uuid) {
        super(world, at, type, uuid);
        double[] s = Kinds.stats(type);
        attribute(Attribute.MAX_HEALTH, s[2]);
        attribute(Attribute.MOVEMENT_SPEED, s[4]);
        attribute(Attribute.ARMOR, 0);
        attribute(Attribute.ARMOR_TOUGHNESS, 0);
        if (s[3] > 0) attribute(Attribute.ATTACK_DAMAGE, s[3]);
        if (s[5] > 0) attribute(Attribute.FOLLOW_RANGE, s[5]);
        health = s[2];
    }

    final void attribute(Attribute a, double base) {
        registerAttribute(a);
        attributes.get(a).setBaseValue(base);
    }

    double maxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    /** One attribute: its base, plus the modifiers of the equipment worn and the effects on. */
    private final class Attr implements AttributeInstance {
        private final Attribute attribute;
        private double base;

        Attr(Attribute attribute, double base) {
            this.attribute = attribute;
            this.base = base;
        }

        @Override public double getBaseValue() { return base; }

        @Override
        public void setBaseValue(double value) {
            base = value;
            if (attribute == Attribute.MAX_HEALTH && health > getValue()) health = getValue();
        }

        @Override
        public double getValue() {
            double add = base, scalar = 1, multiply = 1;
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack item = equipment.getItem(slot);
                ItemAttributeModifiers mods = item.isEmpty() ? null : item.getData(DataComponentTypes.ATTRIBUTE_MODIFIERS);
                if (mods == null) continue;
                for (ItemAttributeModifiers.Entry e : mods.modifiers()) {
                    if (e.attribute() != attribute || !e.getGroup().test(slot)) continue;
                    AttributeModifier m = e.modifier();
                    switch (m.getOperation()) {
                        case ADD_NUMBER -> add += m.getAmount();
                        case ADD_SCALAR -> scalar += m.getAmount();
                        case MULTIPLY_SCALAR_1 -> multiply *= 1 + m.getAmount();
                    }
                }
            }
            if (attribute == Attribute.ATTACK_DAMAGE) {
                add += 3 * level(PotionEffectType.STRENGTH) - 4 * level(PotionEffectType.WEAKNESS);
            } else if (attribute == Attribute.MOVEMENT_SPEED) {
                scalar += 0.2 * level(PotionEffectType.SPEED) - 0.15 * level(PotionEffectType.SLOWNESS);
            }
            return Math.max(0, add * scalar * multiply);
        }
    }

    /** The effect's level (amplifier + 1), 0 without it. */
    int level(PotionEffectType type) {
        PotionEffect e = effects.get(type);
        return e == null ? 0 : e.getAmplifier() + 1;
    }

    // ---- the tick ----

    @Override
    void tick() {
        if (dead) return;
        if (noDamageTicks > 0) noDamageTicks--;
        if (killerTicks > 0 && --killerTicks == 0) killer = null;
        effects.replaceAll((t, e) -> e.getDuration() > 0 ? e.withDuration(e.getDuration() - 1) : e);
        effects.values().removeIf(e -> e.getDuration() == 0);
        super.tick();
        if (dead || removed) return;
        boolean fireproof = level(PotionEffectType.FIRE_RESISTANCE) > 0;
        if (inWater) fireTicks = 0;
        if (inLava) {
            fireTicks = Math.max(fireTicks, 300);
            if (!fireproof) damage(4, DamageSource.builder(DamageType.LAVA).build());
        } else if (fireTicks > 0 && fireTicks % 20 == 0 && !fireproof) {
            damage(1, DamageSource.builder(DamageType.ON_FIRE).build());
        }
        if (isUnderWater()) {
            if (--air <= -20) {
                air = 0;
                damage(2, DamageSource.builder(DamageType.DROWN).build());
            }
        } else {
            air = Math.min(300, air + 4);
        }
    }

    /** Movement, then gravity 0.08 and drag: 0.98 up and down, 0.91 sideways (times the slipperiness if on ground before it). */
    @Override
    void physics() {
        float slip = onGround ? slipperiness() : 1;
        move();
        double vy = velocity.getY();
        if (inWater || inLava) {
            velocity.multiply(inWater ? 0.8 : 0.5);
            if (gravity) velocity.setY(velocity.getY() - (inWater ? 0.005 : 0.02));
            return;
        }
        double h = slip * 0.91;
        velocity.setX(velocity.getX() * h).setY((gravity ? vy - 0.08 : vy) * 0.98).setZ(velocity.getZ() * h);
    }

    @Override
    void fell(float distance) {
        int damage = (int) Math.ceil(distance - 3 - level(PotionEffectType.JUMP_BOOST));
        if (damage > 0) damage(damage, DamageSource.builder(DamageType.FALL).build());
    }

    @Override void belowWorld() { damage(4, DamageSource.builder(DamageType.OUT_OF_WORLD).build()); }

    // ---- damage and death ----

    @Override public double getHealth() { return health; }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth()) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + maxHealth());
        }
        this.health = health;
        if (health == 0 && !dead) die(DamageSource.builder(DamageType.GENERIC).build());
    }

    @Override public void damage(double amount) { damage(amount, DamageSource.builder(DamageType.GENERIC).build()); }

    boolean immune(DamageType type) { return invulnerable; }

    /**
     * The game's hurt: within the no-damage ticks only damage above the last hit counts (the excess);
     * EntityDamageEvent or EntityDamageByEntityEvent may change or cancel it; knockback away from the
     * attacker; at 0 health a totem in a hand saves, else death.
     */
    @Override
    public void damage(double amount, DamageSource source) {
        DamageType type = source.getDamageType();
        boolean unstoppable = type.equals(DamageType.GENERIC_KILL) || type.equals(DamageType.OUT_OF_WORLD);
        if (dead || removed || !unstoppable && immune(type)) return;
        boolean recent = noDamageTicks > getMaximumNoDamageTicks() / 2;
        if (recent && amount <= lastDamage) return;
        Entity attacker = source.getDirectEntity() != null ? source.getDirectEntity() : source.getCausingEntity();
        EntityDamageEvent event = attacker != null ? new EntityDamageByEntityEvent(attacker, this, source, amount)
                : new EntityDamageEvent(this, source, amount);
        if (!event.callEvent()) return;
        double dealt = event.getFinalDamage();
        if (recent) {
            dealt -= lastDamage;
        } else {
            noDamageTicks = getMaximumNoDamageTicks();
        }
        lastDamage = event.getFinalDamage();
        if (source.getCausingEntity() instanceof Player p && p != this) {
            killer = p;
            killerTicks = 100;
        }
        if (this instanceof Mob mob && this instanceof Enemy && mob.getTarget() == null
                && source.getCausingEntity() instanceof LivingEntity l && l != this) mob.setTarget(l);
        if (attacker != null && !recent) {
            Vector from = attacker instanceof Projectile ? attacker.getVelocity().multiply(-1)
                    : new Vector(attacker.getX() - x, 0, attacker.getZ() - z);
            knockback(0.4, from.getX(), from.getZ());
        }
        health = Math.max(0, health - Math.max(0, dealt));
        if (health <= 0 && (unstoppable || !resurrect())) die(source);
    }

    /** EntityResurrectEvent (cancelled already without a totem in a hand); true when it saves the entity. */
    private boolean resurrect() {
        EquipmentSlot hand = null;
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HAND, EquipmentSlot.OFF_HAND}) {
            if (hand == null && equipment.getItem(s).getType() == Material.TOTEM_OF_UNDYING) hand = s;
        }
        EntityResurrectEvent event = new EntityResurrectEvent(this, hand);
        event.setCancelled(hand == null);
        if (!event.callEvent()) return false;
        if (hand != null) {
            ItemStack totem = equipment.getItem(hand);
            totem.setAmount(totem.getAmount() - 1);
            equipment.setItem(hand, totem.getAmount() > 0 ? totem : null);
        }
        health = 1;
        effects.clear();
        addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
        addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
        addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 0));
        return true;
    }

    /** Death: the death event with its drop list (cancelled, the entity lives on at 1 health), the drops, afterDeath. */
    void die(DamageSource source) {
        dead = true;
        health = 0;
        activeHand = null;
        // The drop list starts empty, so only stacks that listeners add are dropped. Paper fills
        // it with the entity's loot and equipment first.
        EntityDeathEvent event = deathEvent(source, new ArrayList<>());
        if (!event.callEvent()) {
            dead = false;
            health = 1;
            return;
        }
        for (ItemStack s : event.getDrops()) if (s != null && !s.isEmpty()) world.dropItemNaturally(getLocation(), s);
        afterDeath(event);
    }

    EntityDeathEvent deathEvent(DamageSource source, List<ItemStack> drops) {
        return new EntityDeathEvent(this, source, drops, this instanceof Enemy ? 5 : 1);
    }

    void afterDeath(EntityDeathEvent event) { remove(EntityRemoveEvent.Cause.DEATH); }

    @Override public boolean isDead() { return dead || removed; }

    // ---- LivingEntity ----

    @Override
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    @Override
    public void registerAttribute(Attribute a) {
        attributes.computeIfAbsent(a, k -> new Attr(k, k == Attribute.MAX_HEALTH ? 20 : k == Attribute.MOVEMENT_SPEED ? 0.7
                : k == Attribute.ATTACK_DAMAGE ? 2 : k == Attribute.FOLLOW_RANGE ? 32 : k == Attribute.ATTACK_SPEED ? 4 : 0));
    }

    @Override double eyeHeight() { return type == EntityType.PLAYER || type == EntityType.MANNEQUIN ? 1.62 : height * 0.85; }
    @Override public double getEyeHeight() { return eyeHeight(); }
    @Override public Location getEyeLocation() { return getLocation().add(0, eyeHeight(), 0); }

    /** Nothing solid between the eyes, up to 128 blocks. */
    @Override
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != world) return false;
        Location eye = getEyeLocation();
        Location to = other instanceof LivingEntity l ? l.getEyeLocation() : other.getLocation();
        Vector dir = to.toVector().subtract(eye.toVector());
        double d = dir.length();
        return d < 1e-6 || d <= 128 && world.rayTraceBlocks(eye, dir, d, FluidCollisionMode.NEVER, true) == null;
    }

    @Override public boolean isGliding() { return gliding; }
    @Override public void setGliding(boolean gliding) { this.gliding = gliding; }

    @Override
    public boolean isClimbing() {
        return Tag.CLIMBABLE.isTagged(world.getType(floor(x), floor(y), floor(z)));
    }

    @Override public int getRemainingAir() { return air; }
    @Override public void setRemainingAir(int ticks) { air = ticks; }
    /**
     * Fixed at 300 here. In Paper this is the entity's own maximum, which can be changed.
     */
    @Override public int getMaximumAir() { return 300; }
    @Override public int getNoDamageTicks() { return noDamageTicks; }
    @Override public int getMaximumNoDamageTicks() { return 20; }
    /**
     * Does nothing here, while Paper shows the arm swing to players who can see the entity.
     */
    @Override public void swingMainHand() {}

    /** The game's knockback: half the old velocity, pushed away from (dx, dz); upward at most 0.4 on the ground. */
    @Override
    public void knockback(double strength, double dx, double dz) {
        double len = Math.hypot(dx, dz);
        if (strength <= 0 || len < 1e-5) return;
        Vector push = new Vector(dx / len * strength, 0, dz / len * strength);
        double vy = onGround ? Math.min(0.4, velocity.getY() / 2 + strength) : velocity.getY();
        velocity = new Vector(velocity.getX() / 2 - push.getX(), vy, velocity.getZ() / 2 - push.getZ());
    }

    /**
     * Ignored here, while Paper turns the entity's body to the given yaw.
     */
    @Override public void setBodyYaw(float yaw) {}
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // Always replaces any effect of the same type and returns true. Paper applies the game's
        // rules for combining effects and returns whether the effect took hold.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    @Override public EntityEquipment getEquipment() { return equipment; }
    @Override public void startUsingItem(EquipmentSlot hand) { activeHand = hand; }
    @Override public boolean hasActiveItem() { return !getActiveItem().isEmpty(); }
    @Override
    public ItemStack getActiveItem() { return activeHand == null ? ItemStack.empty() : equipment.getItem(activeHand); }
    @Override public void clearActiveItem() { activeHand = null; }
    /**
     * Does nothing here, while Paper shows the pickup animation to viewers.
     */
    @Override public void playPickupItemAnimation(Item item, int quantity) {}
    @Override public void setCanPickupItems(boolean pickup) { this.pickup = pickup; }
    @Override public Player getKiller() { return killer; }

    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity) {
        Location at = getEyeLocation().add(0, -0.1, 0);
        Vector v = velocity != null ? velocity : at.getDirection().multiply(1.5);
        return world.spawn(at, projectile, p -> {
            p.setShooter(this);
            p.setVelocity(v);
        });
    }
}
