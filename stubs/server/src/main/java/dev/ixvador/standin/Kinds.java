// Stand-in for the Paper server: the entity kinds: their classes, sizes and default attributes.
package dev.ixvador.standin;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Breeze;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Creaking;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Pig;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Piglin;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Warden;
import org.bukkit.entity.WitherSkeleton;
import org.bukkit.entity.Zoglin;
import org.bukkit.entity.Zombie;

/**
 * Maps each entity type to a fixed row of width, height and default attributes, and to the class
 * that builds its body. A type with no row of its own falls back to a player-sized body with 20
 * health and speed 0.1, where the game gives each type values of its own.
 */
final class Kinds {
    private Kinds() {}

    /** Width, height, max health, attack damage (0: none), movement speed, follow range (0: none). */
    static double[] stats(EntityType t) {
        return switch (t) {
            case PLAYER -> d(0.6, 1.8, 20, 1, 0.1, 0);
            case MANNEQUIN -> d(0.6, 1.8, 20, 0, 0.1, 0);
            case ARMOR_STAND -> d(0.5, 1.975, 20, 0, 0, 0);
            case ZOMBIE -> d(0.6, 1.95, 20, 3, 0.23, 35);
            case ZOMBIFIED_PIGLIN -> d(0.6, 1.95, 20, 5, 0.23, 35);
            case SKELETON -> d(0.6, 1.99, 20, 2, 0.25, 16);
            case WITHER_SKELETON -> d(0.7, 2.4, 20, 4, 0.25, 16);
            case CREEPER -> d(0.6, 1.7, 20, 0, 0.25, 16);
            case SPIDER -> d(1.4, 0.9, 16, 2, 0.3, 16);
            case CAVE_SPIDER -> d(0.7, 0.5, 12, 2, 0.3, 16);
            case ENDERMAN -> d(0.6, 2.9, 40, 7, 0.3, 64);
            case SLIME, MAGMA_CUBE -> d(1.04, 1.04, 4, 2, 0.4, 16);
            case WARDEN -> d(0.9, 2.9, 500, 30, 0.3, 24);
            case PIGLIN -> d(0.6, 1.95, 16, 5, 0.35, 16);
            case HOGLIN, ZOGLIN -> d(1.3965, 1.4, 40, 6, 0.3, 16);
            case BREEZE -> d(0.6, 1.77, 30, 0, 0.63, 24);
            case CREAKING -> d(0.9, 2.7, 1, 3, 0.4, 32);
            case ENDER_DRAGON -> d(16, 8, 200, 0, 0, 0);
            case HORSE -> d(1.3965, 1.6, 22, 0, 0.225, 16);
            case COW -> d(0.9, 1.4, 10, 0, 0.2, 16);
            case PIG -> d(0.9, 0.9, 10, 0, 0.25, 16);
            case SHEEP -> d(0.9, 1.3, 8, 0, 0.23, 16);
            case ITEM, ENDER_PEARL, FIREWORK_ROCKET -> d(0.25, 0.25, 0, 0, 0, 0);
            case EXPERIENCE_ORB, ARROW, TRIDENT -> d(0.5, 0.5, 0, 0, 0, 0);
            case TNT -> d(0.98, 0.98, 0, 0, 0, 0);
            case OAK_BOAT -> d(1.375, 0.5625, 0, 0, 0, 0);
            default -> d(0.6, 1.8, 20, 0, 0.1, 0);
        };
    }

    private static double[] d(double... v) { return v; }

    /** A new entity of the type, not yet in its world. */
    static StandinEntity create(StandinWorld w, Location at, EntityType t) {
        return switch (t) {
            case ITEM -> new Things.ItemImpl(w, at);
            case EXPERIENCE_ORB -> new Things.Orb(w, at);
            case TNT -> new Things.Tnt(w, at);
            case OAK_BOAT -> new Things.BoatImpl(w, at);
            case ARROW -> new Projectiles.ArrowImpl(w, at);
            case TRIDENT -> new Projectiles.TridentImpl(w, at);
            case ENDER_PEARL -> new Projectiles.Pearl(w, at);
            case FIREWORK_ROCKET -> new Projectiles.Rocket(w, at);
            case ARMOR_STAND -> new Stand(w, at);
            case MANNEQUIN -> new MannequinImpl(w, at);
            case ZOMBIE -> new ZombieImpl(w, at, t);
            case ZOMBIFIED_PIGLIN -> new PigZombieImpl(w, at, t);
            case SKELETON -> new SkeletonImpl(w, at, t);
            case WITHER_SKELETON -> new WitherSkeletonImpl(w, at, t);
            case CREEPER -> new CreeperImpl(w, at, t);
            case SPIDER -> new SpiderImpl(w, at, t);
            case CAVE_SPIDER -> new CaveSpiderImpl(w, at, t);
            case ENDERMAN -> new EndermanImpl(w, at, t);
            case SLIME -> new SlimeImpl(w, at, t);
            case MAGMA_CUBE -> new MagmaCubeImpl(w, at, t);
            case WARDEN -> new WardenImpl(w, at, t);
            case PIGLIN -> new PiglinImpl(w, at, t);
            case HOGLIN -> new HoglinImpl(w, at, t);
            case ZOGLIN -> new ZoglinImpl(w, at, t);
            case BREEZE -> new BreezeImpl(w, at, t);
            case CREAKING -> new CreakingImpl(w, at, t);
            case ENDER_DRAGON -> new Dragon(w, at);
            case HORSE -> new HorseImpl(w, at, t);
            case COW -> new CowImpl(w, at, t);
            case PIG -> new PigImpl(w, at, t);
            case SHEEP -> new SheepImpl(w, at, t);
            case PLAYER, UNKNOWN -> throw new IllegalArgumentException("Cannot spawn " + t);
        };
    }

    static final class Stand extends StandinLiving implements ArmorStand {
        Stand(StandinWorld w, Location at) { super(w, at, EntityType.ARMOR_STAND, null); }
    }

    /** A player-shaped body with a profile: what the bots are. */
    static final class MannequinImpl extends StandinLiving implements Mannequin {
        private ResolvableProfile profile = ResolvableProfile.resolvableProfile().build();
        private Component description = Component.text("NPC");
        private boolean immovable;

        MannequinImpl(StandinWorld w, Location at) { super(w, at, EntityType.MANNEQUIN, null); }

        @Override public ResolvableProfile getProfile() { return profile; }
        @Override public void setProfile(ResolvableProfile profile) { this.profile = profile; }
        @Override public void setDescription(Component description) { this.description = description; }
        @Override public void setImmovable(boolean immovable) { this.immovable = immovable; }
    }

    static class ZombieImpl extends StandinMob implements Zombie {
        ZombieImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class PigZombieImpl extends ZombieImpl implements PigZombie {
        PigZombieImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class SkeletonImpl extends StandinMob implements Skeleton {
        SkeletonImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class WitherSkeletonImpl extends StandinMob implements WitherSkeleton {
        WitherSkeletonImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class CreeperImpl extends StandinMob implements Creeper {
        CreeperImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static class SpiderImpl extends StandinMob implements Spider {
        SpiderImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class CaveSpiderImpl extends SpiderImpl implements CaveSpider {
        CaveSpiderImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class EndermanImpl extends StandinMob implements Enderman {
        EndermanImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class MagmaCubeImpl extends SlimeImpl implements MagmaCube {
        MagmaCubeImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class PiglinImpl extends StandinMob implements Piglin {
        PiglinImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class HoglinImpl extends StandinMob implements Hoglin {
        HoglinImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class ZoglinImpl extends StandinMob implements Zoglin {
        ZoglinImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class BreezeImpl extends StandinMob implements Breeze {
        BreezeImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class CreakingImpl extends StandinMob implements Creaking {
        CreakingImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class CowImpl extends StandinMob implements Cow {
        CowImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class PigImpl extends StandinMob implements Pig {
        PigImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }
    static final class SheepImpl extends StandinMob implements Sheep {
        SheepImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }
    }

    /** The dragon flies: no gravity. */
    static final class Dragon extends StandinMob implements EnderDragon {
        Dragon(StandinWorld w, Location at) {
            super(w, at, EntityType.ENDER_DRAGON);
            gravity = false;
        }
    }

    /** Size 1..n: box 0.52 per size, health size squared, attack damage the size. */
    static class SlimeImpl extends StandinMob implements Slime {
        private int size;

        SlimeImpl(StandinWorld w, Location at, EntityType t) {
            super(w, at, t);
            // Every new slime or magma cube starts at size 2 here, while the game gives a freshly
            // spawned one a random size.
            setSize(2);
        }

        @Override public int getSize() { return size; }

        @Override
        public void setSize(int size) {
            // The size is taken as given, so 0 or less gives an empty box and no health, where the
            // game clamps it to 1..127; size 3 gives a box 1.56 wide, 9 health, 3 damage and speed
            // 0.5.
            this.size = size;
            width = height = 0.52 * size;
            attribute(Attribute.MAX_HEALTH, size * size);
            attribute(Attribute.ATTACK_DAMAGE, size);
            attribute(Attribute.MOVEMENT_SPEED, 0.2 + 0.1 * size);
            health = size * size;
        }
    }

    /** Anger per entity; at 80 the warden takes the angriest as its target. */
    static final class WardenImpl extends StandinMob implements Warden {
        private final Map<UUID, Integer> anger = new HashMap<>();

        WardenImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }

        @Override
        public void increaseAnger(Entity entity, int amount) {
            // Anger is capped at 150 but never decays here, while the game lowers it over time; a
            // target is set only when the warden has none, and then to the entity just angered.
            int a = anger.merge(entity.getUniqueId(), amount, (x, y) -> Math.min(150, x + y));
            if (a >= 80 && getTarget() == null && entity instanceof LivingEntity l) setTarget(l);
        }
    }

    static final class HorseImpl extends StandinMob implements Horse {
        private int domestication;
        private boolean tamed, eatingGrass, rearing, eating;

        HorseImpl(StandinWorld w, Location at, EntityType t) { super(w, at, t); }

        @Override public int getDomestication() { return domestication; }
        @Override public void setDomestication(int level) { domestication = level; }
        @Override public int getMaxDomestication() { return 100; }
        /**
         * Fixed at 0.7 here; in the game each horse gets its own jump strength.
         */
        @Override public double getJumpStrength() { return 0.7; }
        @Override public void setEatingGrass(boolean eating) { eatingGrass = eating; }
        @Override public void setRearing(boolean rearing) { this.rearing = rearing; }
        @Override public void setEating(boolean eating) { this.eating = eating; }
        @Override public boolean isTamed() { return tamed; }
        @Override public void setTamed(boolean tame) { tamed = tame; }
    }
}
