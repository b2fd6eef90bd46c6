package dev.ixvador.bot;

import dev.ixvador.ManhuntHost;
import dev.ixvador.platform.Attr;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.DamageKind;
import dev.ixvador.platform.EntityKind;
import dev.ixvador.platform.EntityTrait;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GameMob;
import dev.ixvador.platform.GameSlime;
import dev.ixvador.platform.GameWarden;
import dev.ixvador.platform.ItemType;
import dev.ixvador.platform.Items;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Makes hostile mobs in the bots' worlds attack bot bodies.
 *
 * <ul>
 *   <li><b>Target acquisition</b> — ordinary hostile mobs get a {@link TargetBotGoal}
 *       that targets the nearest visible bot.</li>
 *   <li><b>Brain mobs</b> — piglins, hoglins, zoglins, the warden, the breeze and
 *       the creaking are steered directly from {@link #tick}.</li>
 *   <li><b>Contact damage</b> — slimes and magma cubes touching a bot hurt it.</li>
 * </ul>
 */
public final class MobTargeting {

    /** Armour slots checked for gold. */
    private static final EquipSlot[] ARMOR =
            { EquipSlot.FEET, EquipSlot.LEGS, EquipSlot.CHEST, EquipSlot.HEAD };

    private final ManhuntHost host;

    public MobTargeting(ManhuntHost host) {
        this.host = host;
    }

    private boolean enabledFor(GameMob mob) {
        return host.settings().mobsAttackBots.on()
                && !host.settings().excludedMobs().contains(mob.kind());
    }

    private static boolean isHostile(EntityKind e) {
        // These enemy kinds are left to their own behaviour and are never steered at bots.
        return e.is(EntityTrait.ENEMY) && !e.is(EntityTrait.ENDER_DRAGON)
                && !e.is(EntityTrait.ENDERMAN)
                && !e.is(EntityTrait.ZOMBIFIED_PIGLIN)
                && !e.is(EntityTrait.MANNEQUIN);
    }

    /**
     * Mobs whose AI is brain-based rather than goal-based; they get no
     * {@link TargetBotGoal} and are targeted from {@link #tick} instead.
     */
    private static boolean isBrainMob(EntityKind mob) {
        return mob.is(EntityTrait.PIGLIN_FAMILY) || mob.is(EntityTrait.HOGLIN)
                || mob.is(EntityTrait.ZOGLIN) || mob.is(EntityTrait.WARDEN)
                || mob.is(EntityTrait.BREEZE) || mob.is(EntityTrait.CREAKING);
    }

    /** @return {@code true} if {@link TargetBotGoal} should be added to {@code mob}. */
    public boolean wantsGoal(EntityKind mob) {
        return isHostile(mob) && !isBrainMob(mob);
    }

    /** A fresh goal for {@code mob}; it holds its own target, so one instance per mob. */
    public TargetBotGoal goal(GameMob mob) {
        return new TargetBotGoal(mob);
    }

    /** Brain mob targeting plus the slime contact pass. */
    public void tick(int now) {
        // With the setting off, neither brain targeting nor slime contact runs.
        if (!host.settings().mobsAttackBots.on()) return;
        for (Bot bot : host.botManager().aliveBots()) {
            BotBody me = bot.entity();
            if (bot.tickDelay(20)) {
                // Steer nearby hostile brain mobs toward this bot.
                for (GameEntity e : me.world().nearbyEntities(me.position(), 24.0, 24.0, 24.0)) {
                    // Brain targeting applies only to hostile brain mobs not excluded by settings.
                    if (e instanceof GameMob mob && isHostile(mob.kind())
                            && isBrainMob(mob.kind()) && enabledFor(mob)) {
                        brainTarget(mob, bot);
                    }
                }
            }
            // Contact damage is checked every other tick.
            if ((now & 1) == 0) {
                slimeContact(me);
            }
        }
    }

    /**
     * Wardens near the bot grow angry at it; other brain mobs target the bot
     * when they see it in follow range and have no closer live target.
     */
    private void brainTarget(GameMob mob, Bot bot) {
        BotBody e = bot.entity();
        if (mob instanceof GameWarden warden) {
            // Anger rises only within 16 blocks (256 squared).
            if (warden.position().distanceToSqr(e.position()) < 16.0 * 16.0) {
                warden.increaseAnger(e, 20);
            }
            // Wardens are never given a target directly; anger alone drives them.
            return;
        }
        // Piglins leave bodies wearing gold alone.
        if (mob.is(EntityTrait.PIGLIN) && wearsGold(e)) return;

        // On equal distance the bot wins, since the current target is kept only when it is
        // strictly closer.
        GameLiving current = mob.target();
        // Keep a live current target in the same world that is closer than the bot.
        if (current == null || current.isDead() || current.world() != mob.world()
                || current.position().distanceToSqr(mob.position())
                        >= e.position().distanceToSqr(mob.position())) {
            if (mob.hasLineOfSight(e)
                    && mob.position().distanceToSqr(e.position())
                            <= followRange(mob)
                            * followRange(mob)) {
                // This needs line of sight and a distance within follow range, compared as
                // squares.
                mob.setTarget(e);
            }
        }
    }

    /**
     * Contact damage from slimes and magma cubes touching the bot, respecting
     * the bot's invulnerability ticks.
     */
    private void slimeContact(BotBody me) {
        for (GameEntity e : me.world().nearbyEntities(me.position(), 3.0, 3.0, 3.0)) {
            if (!(e instanceof GameSlime slime) || slime.isDead() || !enabledFor(slime)) continue;
            // Small slimes deal no contact damage, while magma cubes of any size do.
            boolean deals = slime.is(EntityTrait.MAGMA_CUBE) || slime.size() > 1;
            if (!deals || !slime.boundingBox().expand(0.2)
                    .overlaps(me.boundingBox()) || !slime.hasLineOfSight(me)) {
                continue;
            }
            // This skips while more than half of the invulnerability window remains.
            if (me.noDamageTicks() > me.maximumNoDamageTicks() / 2) continue;
            // The slime is both the direct and the causing entity of the damage.
            double dmg = slime.attribute(Attr.ATTACK_DAMAGE, slime.size());
            me.damage(dmg, DamageKind.MOB_ATTACK, slime, slime);
            slime.world().playSound(slime.position(), Sounds.ENTITY_SLIME_ATTACK,
                    SoundCategory.HOSTILE, 1.0f,
                    (ThreadLocalRandom.current().nextFloat()
                            - ThreadLocalRandom.current().nextFloat()) * 0.2f + 1.0f);
        }
    }

    /** Whether the body wears any golden armour piece. */
    private static boolean wearsGold(GameLiving e) {
        for (EquipSlot slot : ARMOR) {
            GameItem s = e.item(slot);
            // Empty slots may be null and are skipped.
            if (s != null) {
                ItemType t = s.type();
                if (t == Items.GOLDEN_HELMET || t == Items.GOLDEN_CHESTPLATE
                        || t == Items.GOLDEN_LEGGINGS || t == Items.GOLDEN_BOOTS) return true;
            }
        }
        return false;
    }

    private static double followRange(GameMob mob) {
        return mob.attribute(Attr.FOLLOW_RANGE, 16.0);
    }

    /**
     * Target-acquisition goal: a mob without a live target picks the nearest
     * visible bot within its follow range.
     */
    public final class TargetBotGoal {

        private final GameMob mob;
        private BotBody target;

        TargetBotGoal(GameMob mob) {
            this.mob = mob;
        }

        public boolean shouldActivate() {
            // This fires on one check in ten, so goal activation is throttled and staggered.
            if (!enabledFor(mob) || ThreadLocalRandom.current().nextInt(10) != 0) return false;
            GameLiving current = mob.target();
            if (current != null && !current.isDead()) return false;
            // Spiders in light above 7 during the day pick no bot.
            if (mob.is(EntityTrait.SPIDER)
                    && mob.world().block(mob.position().toPos()).lightLevel() > 7
                    && mob.world().isDayTime()) {
                return false; // spiders hold their bright-day truce
            }
            target = findNearestBot();
            return target != null;
        }

        public boolean shouldStayActive() {
            if (target == null || !target.isValid() || target.isDead()
                    || !enabledFor(mob)) {
                return false;
            }
            // Something else changed the mob's target
            if (mob.target() != target) return false;
            double range = followRange(mob);
            // The goal ends once the bot changes world or moves past follow range.
            return target.world() == mob.world()
                    && target.position().distanceToSqr(mob.position()) <= range * range;
        }

        public void start() {
            mob.setTarget(target);
        }

        public void stop() {
            // A target set by something else is left in place; only this goal's own target is
            // cleared.
            if (mob.target() == target) mob.setTarget(null);
            target = null;
        }

        private BotBody findNearestBot() {
            double range = followRange(mob);
            BotBody best = null;
            // Starting at range squared drops entities in the corners of the cube query.
            double bestDist = range * range;
            for (GameEntity e : mob.world().nearbyEntities(mob.position(), range, range, range)) {
                if (e instanceof BotBody m) {
                    Bot bot = host.botManager().byEntity(m);
                    // Only bodies that map to a bot count, and dead ones are skipped.
                    if (bot == null || m.isDead()) continue;
                    double d = m.position().distanceToSqr(mob.position());
                    // Line of sight is tested only for bodies closer than the best so far.
                    if (d < bestDist && mob.hasLineOfSight(m)) {
                        bestDist = d;
                        best = m;
                    }
                }
            }
            return best;
        }
    }
}
