package dev.ixvador.listener;

import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.GoalType;
import com.destroystokyo.paper.entity.ai.MobGoals;
import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import dev.ixvador.IxvaDorPlugin;
import dev.ixvador.bot.Bot;

import java.util.EnumSet;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Breeze;
import org.bukkit.entity.Creaking;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Piglin;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Zoglin;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/**
 * Makes hostile mobs hunt bots. Goal-driven hostile {@link Mob}s get a custom {@link Goal} through
 * Paper's {@link MobGoals} API that, with a one-in-ten chance per check, picks the nearest visible
 * bot within the mob's follow range as its target.
 *
 * <p>Brain-driven mobs (piglins, hoglins, zoglins, wardens, breezes, creakings) are instead aimed
 * by a periodic scan around each bot. Slimes and magma cubes touching a bot deal contact damage
 * directly.
 *
 * <p>The ender dragon, endermen and zombified piglins are left untouched.
 */
public final class MobTargeting implements Listener {

  private final IxvaDorPlugin plugin;
  private final GoalKey<Mob> key;

  public MobTargeting(IxvaDorPlugin plugin) {
    this.plugin = plugin;
    // A fixed key lets install detect a goal that is already present, so a mob never gets two
    // copies.
    this.key = GoalKey.of(Mob.class, new NamespacedKey(plugin, "alvo_bots"));
  }

  /** Whether targeting is configured on and {@code mob} is not on the excluded list. */
  private boolean enabledFor(Mob mob) {
    return plugin.settings().mobsAttackBots.on()
        && !plugin.settings().excludedMobs().contains(mob.getType());
  }

  /** A hostile mob suitable for targeting bots. */
  private static boolean isHostile(Entity e) {
    // Mannequins are excluded so bots and other mannequins are never given the hunting goal.
    return e instanceof Enemy
        && !(e instanceof EnderDragon)
        && !(e instanceof Enderman)
        && !(e instanceof PigZombie)
        && !(e instanceof Mannequin); // bots are mannequins
  }

  /** Mobs whose AI brain does their hunting; driven by {@link #tick} instead of a goal. */
  private static boolean isBrainMob(Mob mob) {
    return mob instanceof PiglinAbstract
        || mob instanceof Hoglin
        || mob instanceof Zoglin
        || mob instanceof Warden
        || mob instanceof Breeze
        || mob instanceof Creaking;
  }

  // -------------------------------------------------------------------------
  // Goal installation
  // -------------------------------------------------------------------------

  @EventHandler
  public void onAdd(EntityAddToWorldEvent event) {
    if (event.getEntity() instanceof Mob mob) {
      install(mob);
    }
  }

  /** Adds the target goal to every hostile mob already loaded. */
  public void installAll() {
    for (World w : plugin.getServer().getWorlds()) {
      for (Mob m : w.getEntitiesByClass(Mob.class)) {
        install(m);
      }
    }
  }

  /**
   * Called both when a mob enters a world and from installAll, so the same mob can arrive twice;
   * the hasGoal check keeps that harmless. enabledFor is not checked here but on every activation,
   * so setting changes apply without reinstalling.
   */
  private void install(Mob mob) {
    if (!isHostile(mob)) {
      return;
    }
    // Brain mobs are aimed by tick() instead of a goal.
    if (isBrainMob(mob)) {
      return;
    }
    MobGoals goals = plugin.getServer().getMobGoals();
    if (goals.hasGoal(mob, key)) {
      return;
    }
    // Priority 2 in the mob's goal selector.
    goals.addGoal(mob, 2, new TargetBotGoal(mob));
  }

  // -------------------------------------------------------------------------
  // Brain-driven mobs
  // -------------------------------------------------------------------------

  /** Scans for brain-driven hostiles near the bots and aims them; also applies slime contact. */
  public void tick(int now) {
    if (!plugin.settings().mobsAttackBots.on()) {
      return;
    }
    for (Bot bot : plugin.botManager().aliveBots()) {
      Mannequin me = bot.entity();
      if (bot.tickDelay(20)) {
        // Brain mobs within 24 blocks of the bot are considered, gated per bot by tickDelay(20).
        for (Mob mob : me.getWorld().getNearbyEntitiesByType(Mob.class, me.getLocation(), 24)) {
          if (!isHostile(mob) || !isBrainMob(mob) || !enabledFor(mob)) {
            continue;
          }
          brainTarget(mob, bot);
        }
      }
      // Slime contact is checked only on even values of now, that is every other call.
      if ((now & 1) == 0) {
        slimeContact(bot, me);
      }
    }
  }

  /** Aims a single brain-driven hostile at {@code bot} if it can plausibly reach it. */
  private void brainTarget(Mob mob, Bot bot) {
    Mannequin e = bot.entity();
    if (mob instanceof Warden warden) {
      // Wardens are angered at a nearby bot rather than given a target directly.
      if (warden.getLocation().distanceSquared(e.getLocation()) < 16.0 * 16.0) {
        warden.increaseAnger(e, 20);
      }
      return;
    }
    if (mob instanceof Piglin && wearsGold(e)) {
      // Piglins ignore bots wearing gold armour, as they do players.
      return;
    }
    LivingEntity current = mob.getTarget();
    // A live target in the same world that is closer than the bot is kept. A dead or other-world
    // target is replaced.
    if (current != null
        && !current.isDead()
        && current.getWorld().equals(mob.getWorld())
        && current.getLocation().distanceSquared(mob.getLocation())
            < e.getLocation().distanceSquared(mob.getLocation())) {
      return; // already after something closer
    }
    // Squared distances again; followRange falls back to 16.0 when the mob lacks the attribute.
    if (mob.hasLineOfSight(e)
        && mob.getLocation().distanceSquared(e.getLocation())
            <= followRange(mob) * followRange(mob)) {
      mob.setTarget(e);
    }
  }

  /** Slimes touching a bot deal contact damage directly. */
  private void slimeContact(Bot bot, Mannequin me) {
    for (Slime slime : me.getWorld().getNearbyEntitiesByType(Slime.class, me.getLocation(), 3)) {
      if (slime.isDead() || !enabledFor(slime)) {
        continue;
      }
      // Slimes of size 1 never deal contact damage; magma cubes of any size do.
      boolean deals = slime instanceof MagmaCube || slime.getSize() > 1;
      // The slime's box is grown by 0.2 so a bot just touching it still counts.
      if (!deals || !slime.getBoundingBox().expand(0.2).overlaps(me.getBoundingBox())) {
        continue;
      }
      if (!slime.hasLineOfSight(me)) {
        continue;
      }
      // Skips while the bot's hurt cooldown exceeds half its maximum. With a maximum of 20, a new
      // hit lands only once it drops to 10 or below.
      if (me.getNoDamageTicks() > me.getMaximumNoDamageTicks() / 2) {
        continue;
      }
      AttributeInstance atk = slime.getAttribute(Attribute.ATTACK_DAMAGE);
      // Without an attack attribute the damage equals the slime's size, so a size-4 slime deals
      // 4.0.
      double dmg = atk != null ? atk.getValue() : slime.getSize();
      me.damage(
          dmg,
          DamageSource.builder(DamageType.MOB_ATTACK)
              .withCausingEntity(slime)
              .withDirectEntity(slime)
              .build());
      slime
          .getWorld()
          .playSound(
              slime.getLocation(),
              Sound.ENTITY_SLIME_ATTACK,
              SoundCategory.HOSTILE,
              1f,
              (ThreadLocalRandom.current().nextFloat()
                      - ThreadLocalRandom.current().nextFloat())
                      * 0.2f
                  + 1f);
    }
  }

  private static boolean wearsGold(LivingEntity e) {
    EntityEquipment eq = e.getEquipment();
    if (eq == null) {
      return false;
    }
    for (ItemStack s : eq.getArmorContents()) {
      if (s != null
          && (s.getType() == Material.GOLDEN_HELMET
              || s.getType() == Material.GOLDEN_CHESTPLATE
              || s.getType() == Material.GOLDEN_LEGGINGS
              || s.getType() == Material.GOLDEN_BOOTS)) {
        return true;
      }
    }
    return false;
  }

  private static double followRange(Mob mob) {
    AttributeInstance a = mob.getAttribute(Attribute.FOLLOW_RANGE);
    return a == null ? 16.0 : a.getValue();
  }

  /** The custom target goal: nearest bot within follow range, chase until it dies or escapes. */
  private final class TargetBotGoal implements Goal<Mob> {
    private final Mob mob;
    private Mannequin target;

    TargetBotGoal(Mob mob) {
      this.mob = mob;
    }

    @Override
    public boolean shouldActivate() {
      // Settings are rechecked on each attempt; the random draw lets only one attempt in ten
      // through.
      if (!enabledFor(mob) || ThreadLocalRandom.current().nextInt(10) != 0) {
        return false;
      }
      // Leave mobs that already have a living target alone.
      LivingEntity current = mob.getTarget();
      if (current != null && !current.isDead()) {
        return false;
      }
      // Spiders don't hunt in bright spots during the day.
      if (mob instanceof Spider
          && mob.getLocation().getBlock().getLightLevel() > 7
          && mob.getWorld().isDayTime()) {
        return false;
      }
      target = findNearestBot();
      return target != null;
    }

    @Override
    public boolean shouldStayActive() {
      if (target == null || !target.isValid() || target.isDead() || !enabledFor(mob)) {
        return false;
      }
      // If something else replaced our target, yield and re-evaluate.
      if (mob.getTarget() != target) {
        return false;
      }
      double range = followRange(mob);
      return target.getWorld().equals(mob.getWorld())
          && target.getLocation().distanceSquared(mob.getLocation()) <= range * range;
    }

    @Override
    public void start() {
      mob.setTarget(target);
    }

    @Override
    public void stop() {
      // The target is cleared only if it is still ours, so one set by other code survives.
      if (mob.getTarget() == target) {
        mob.setTarget(null);
      }
      target = null;
    }

    private Mannequin findNearestBot() {
      double range = followRange(mob);
      Mannequin best = null;
      // Starting at range squared keeps only bots strictly inside the follow range. The area
      // search can return entities in its corners beyond that distance.
      double bestDist = range * range;
      for (Mannequin m : mob.getWorld().getNearbyEntitiesByType(Mannequin.class, mob.getLocation(), range)) {
        Bot bot = plugin.botManager().byEntity(m);
        if (bot == null || m.isDead()) {
          continue;
        }
        double d = m.getLocation().distanceSquared(mob.getLocation());
        if (d < bestDist && mob.hasLineOfSight(m)) {
          bestDist = d;
          best = m;
        }
      }
      return best;
    }

    @Override
    public GoalKey<Mob> getKey() {
      return key;
    }

    @Override
    public EnumSet<GoalType> getTypes() {
      return EnumSet.of(GoalType.TARGET);
    }
  }
}
