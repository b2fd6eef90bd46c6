/*
 * Runs three scripted attacks by bots on the players they hunt: a TNT ambush inside caves, a burst
 * of bow shots, and a crossbow firework shot. Each attack is a per-bot session object stored in
 * its own map and advanced once per tick by tickControlled, which drops a session as soon as its
 * step method returns false. tick() first purges sessions whose bot is missing or dead. When auto
 * capacities are on, it then samples player stillness and, every 40 ticks, may start an ambush or
 * a firework shot. tryStartBowBurst and debugExecute start sessions from outside. Every start path
 * refuses a player already listed in activeBotByPlayer, and cleanup restores the held items saved
 * at start and releases that entry.
 */
package dev.ixvador.tactics;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotManager;
import dev.ixvador.bot.perception.Knowledge;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.FireworkShape;
import dev.ixvador.platform.GameArrow;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Items;
import dev.ixvador.platform.Pickup;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.ProjectileKind;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.Ballistics;
import dev.ixvador.util.Face;
import dev.ixvador.util.MotionTracker;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

/**
 * Opportunistic Manhunt capacity layer.
 *
 * This class owns TNT cave ambushes, tick-driven bow bursts, crossbow
 * firework shots, automatic opportunity execution, manual debug execution, and
 * lifecycle cleanup when capacities end or the plugin clears bots.
 */
public final class TacticsManager {
    /**
     * autoTrigger runs only on ticks that are exact multiples of this value.
     */
    private static final int CHECK_INTERVAL = 40;
    /**
     * A cave player counts as vulnerable after this many ticks without a sampled move; position is
     * sampled every 10 ticks.
     */
    private static final int STILL_TRIGGER_TICKS = 100;
    /**
     * Also scales the ambush cooldown: 60 * 40 = 2400 ticks for both the player and the bot.
     */
    private static final int CRAFTING_WINDOW_TICKS = 60;
    private static final double TNT_TRIGGER_DISTANCE = 3.0;
    /**
     * Length of the escape run after ignition; 24 * 25 = 600 ticks is also the hard cap on a whole
     * ambush.
     */
    private static final int ESCAPE_TICKS = 24;
    private static final int FIREWORK_FLIGHT = 3;
    /**
     * A firework shot is only considered when its straight flight to the predicted target takes at
     * most this many ticks.
     */
    private static final int FIREWORK_MIN_LIFETIME = 40;
    private static final double FIREWORK_SPEED = 1.6;
    /**
     * How long step 1 of a firework shot keeps waiting for a clear shot after loading ends before
     * giving up.
     */
    private static final int FIREWORK_HOLD_TICKS = 20;
    /**
     * Draw lengths from 10 to 20 ticks are tried; a draw of 20 is treated as full draw for the
     * critical-arrow check.
     */
    private static final int BOW_MIN_DRAW = 10;
    private static final int BOW_MAX_DRAW = 20;
    /**
     * Extra ticks a drawn bow may be held past BOW_MAX_DRAW waiting for a clear shot, so release
     * must happen within 40 ticks of drawStart.
     */
    private static final int BOW_HOLD_TICKS = 20;
    private final BotManager manager;
    /**
     * Per-player stillness and crafting-table timing, created on demand and pruned to online
     * players.
     */
    private final Map<UUID, Tracker> trackers = new HashMap<>();
    /**
     * Tick until which a player may not be ambushed again; only TNT ambushes that are not tests
     * write this.
     */
    private final Map<UUID, Long> playerCooldown = new HashMap<>();
    /**
     * Per-bot cooldown end tick, checked by selectBot unless the caller ignores cooldowns.
     */
    private final Map<UUID, Long> botCooldown = new HashMap<>();
    private final Map<UUID, TntAmbush> tnt = new HashMap<>();
    private final Map<UUID, BowBurst> bows = new HashMap<>();
    private final Map<UUID, FireworkShot> fireworks = new HashMap<>();
    /**
     * Player id mapped to the bot currently running a session against that player, used to allow
     * one attack per player at a time.
     */
    private final Map<UUID, UUID> activeBotByPlayer = new HashMap<>();

    /**
     * lastCraftingTick starts at Long.MIN_VALUE / 2 so that now - lastCraftingTick stays a huge
     * positive number without overflowing, and the crafting window test fails until a table use is
     * recorded.
     */
    private static final class Tracker {
        Vec3 lastPos;
        long lastMovedTick;
        long lastCraftingTick = Long.MIN_VALUE / 2;
    }

    /**
     * Ambush session that moves through three phases in stepTnt: approach (placed false), waiting
     * to ignite (placed true, ignited false), then escape (ignited true); stand is the spot the
     * bot was teleported to.
     */
    private static final class TntAmbush {
        final UUID bot, player;
        final Pos stand;
        final long started;
        final boolean test;
        Pos tntPos;
        boolean placed;
        boolean ignited;
        long igniteAt;
        long ignitedAt;

        TntAmbush(UUID bot, UUID player, Pos stand, long started, boolean test) {
            this.bot = bot;
            this.player = player;
            this.stand = stand;
            this.started = started;
            this.test = test;
        }
    }

    /**
     * Bow session: step 0 draws, step 1 releases when a shot fits, and step 2 ends the burst;
     * oldMain is the held item restored by cleanupBow.
     */
    private static final class BowBurst {
        final UUID bot, player;
        final GameItem oldMain;
        final MotionTracker aim = new MotionTracker();
        final boolean test;
        int shots;
        int step;
        long nextAction;
        long drawStart;

        BowBurst(UUID bot, UUID player, GameItem oldMain, int shots, long now, boolean test) {
            this.bot = bot;
            this.player = player;
            this.oldMain = oldMain;
            this.shots = shots;
            this.nextAction = now;
            this.test = test;
        }
    }

    /**
     * Firework session: step 0 loads the crossbow, step 1 fires, and step 2 ends; both hand items
     * are saved for cleanupFirework.
     */
    private static final class FireworkShot {
        final UUID bot, player;
        final GameItem oldMain, oldOff;
        final MotionTracker aim = new MotionTracker();
        final boolean test;
        int step;
        long nextAction;

        FireworkShot(UUID bot, UUID player, GameItem oldMain, GameItem oldOff, long now, boolean test) {
            this.bot = bot;
            this.player = player;
            this.oldMain = oldMain;
            this.oldOff = oldOff;
            this.nextAction = now;
            this.test = test;
        }
    }

    public TacticsManager(BotManager manager) {
        this.manager = manager;
    }

    public boolean isControllingBot(Bot bot) {
        UUID id = bot.id();
        // True while any of the three session maps holds this bot; the maps are keyed by bot id,
        // so one bot can sit in several at once.
        return tnt.containsKey(id) || bows.containsKey(id) || fireworks.containsKey(id);
    }

    private boolean isBusy(Bot bot) {
        // Cave ambush reservations also count as busy, so capacities never take a bot that the
        // cave ambush logic holds.
        return isControllingBot(bot) || manager.caveAmbush().isReserved(bot);
    }

    /** Marks the player as briefly vulnerable to a TNT ambush. */
    public void recordCraftingTableUse(GamePlayer p) {
        // Only the tick is stored; isVulnerable then treats the player as vulnerable for
        // CRAFTING_WINDOW_TICKS afterwards.
        trackers.computeIfAbsent(p.uuid(), k -> new Tracker()).lastCraftingTick = Platform.server().currentTick();
    }

    /** Advances any capacity currently controlling this bot, dropping it once finished. */
    public void tickControlled(Bot bot) {
        // Each map is stepped on its own. Step methods run their own cleanup before returning
        // false, so here the entry only has to be removed.
        long now = Platform.server().currentTick();
        TntAmbush a = tnt.get(bot.id());
        if (a != null && !stepTnt(a, bot, now)) {
            tnt.remove(bot.id());
        }
        BowBurst b = bows.get(bot.id());
        if (b != null && !stepBow(b, bot, now)) {
            bows.remove(bot.id());
        }
        FireworkShot f = fireworks.get(bot.id());
        if (f != null && !stepFirework(f, bot, now)) {
            fireworks.remove(bot.id());
        }
    }

    public void tick() {
        long now = Platform.server().currentTick();
        // Runs before the settings check, so dead or removed bots are always released even when
        // auto capacities are off; cleanup accepts a null bot and then only frees the player
        // entry.
        tnt.values().removeIf(a -> {
            Bot bot = manager.bot(a.bot);
            if (bot == null || !bot.isAlive()) {
                cancelTnt(a, bot);
                return true;
            }
            return false;
        });
        bows.values().removeIf(s -> {
            Bot bot = manager.bot(s.bot);
            if (bot == null || !bot.isAlive()) {
                cleanupBow(s, bot);
                return true;
            }
            return false;
        });
        fireworks.values().removeIf(s -> {
            Bot bot = manager.bot(s.bot);
            if (bot == null || !bot.isAlive()) {
                cleanupFirework(s, bot);
                return true;
            }
            return false;
        });
        if (!manager.plugin().settings().autoCapacities.on()) {
            return;
        }

        // Tracker sampling and triggering both depend on the setting, so stillness is not tracked
        // while it is off.
        refreshTrackers(now);
        if (now % CHECK_INTERVAL == 0L) {
            autoTrigger(now);
        }
    }

    private void refreshTrackers(long now) {
        List<UUID> online = new ArrayList<>();
        for (GamePlayer p : Platform.server().onlinePlayers()) {
            // Every online player gets a tracker each tick, but movement is sampled only every
            // tenth tick.
            online.add(p.uuid());
            Tracker t = trackers.computeIfAbsent(p.uuid(), k -> new Tracker());
            if (now % 10L != 0L) {
                continue;
            }
            Vec3 cur = p.position();
            // A move counts only beyond 0.2 blocks (0.04 squared). lastPos is kept until then, so
            // slow drift adds up against the same anchor instead of resetting it on every sample.
            if (t.lastPos == null || cur.distanceToSqr(t.lastPos) > 0.04) {
                t.lastMovedTick = now;
                t.lastPos = cur;
            }
        }
        // Drops state for players who went offline; botCooldown is not pruned here.
        trackers.keySet().retainAll(online);
        playerCooldown.keySet().retainAll(online);
        activeBotByPlayer.keySet().retainAll(online);
    }

    private void autoTrigger(long now) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (GamePlayer p : Platform.server().onlinePlayers()) {
            if (!manager.isEligibleTarget(p)) {
                continue;
            }
            if (activeBotByPlayer.containsKey(p.uuid())) {
                continue;
            }
            if (playerCooldown.getOrDefault(p.uuid(), Long.MIN_VALUE) > now) {
                continue;
            }

            // TNT is tried first. If it does not start, for example when the roll fails, the same
            // player can still get a firework attempt in this pass.
            if (CaveAmbush.isInCave(p.world(), p.blockPos()) && isVulnerable(p, now)) {
                Bot bot = selectBot(p, now, false, 1, b -> b.perception().about(p).visible());
                // Chance per check scales with aggression: aggression 4 gives 0.06, so about a 6
                // percent chance every 40 ticks.
                if (bot != null && r.nextDouble() < 0.015 * bot.aggression()) {
                    startTntAmbush(p, bot, now, false);
                    continue;
                }
            }

            if (manager.plugin().settings().fireworkCrossbow.on()) {
                Bot bot = selectBot(p, now, false, 5,
                        b -> b.perception().about(p).visible() && fireworkReaches(b, p, Vec3.ZERO));
                if (bot != null) {
                    // Phase 5 with aggression 1 gives (0.20 + 0 + 0) * 2 = 0.40. Phase 6 with
                    // aggression 3 gives (0.20 + 0.20 + 0.20) * 2 = 1.2, which always passes;
                    // aggression 0 or below is refused on the next line.
                    double chance = (0.20 + (bot.progression().phase() - 5) * 0.20
                            + (Math.max(1, bot.aggression()) - 1) * 0.10) * 2.0;
                    if (bot.aggression() > 0 && r.nextDouble() < chance) {
                        startFirework(p, bot, now, false);
                    }
                }
            }
        }
    }

    private boolean isVulnerable(GamePlayer p, long now) {
        Tracker t = trackers.get(p.uuid());
        if (t == null) {
            return false;
        }
        // Either still for at least 100 ticks, or used a crafting table within the last 60 ticks;
        // a player with no tracker is never vulnerable.
        return now - t.lastMovedTick >= STILL_TRIGGER_TICKS || now - t.lastCraftingTick <= CRAFTING_WINDOW_TICKS;
    }

    private Bot selectBot(GamePlayer p, long now, boolean ignoreCooldown, int minPhase) {
        return selectBot(p, now, ignoreCooldown, minPhase, b -> true);
    }

    /**
     * Collects the alive bots in the player's world that target this player, have reached
     * minPhase, are not busy or idle, are off cooldown unless ignoreCooldown is set, and pass the
     * able predicate, then picks one uniformly at random; returns null if none qualify.
     */
    private Bot selectBot(GamePlayer p, long now, boolean ignoreCooldown, int minPhase, Predicate<Bot> able) {
        List<Bot> eligible = new ArrayList<>();
        for (Bot b : manager.aliveBots()) {
            if (!b.world().equals(p.world())) {
                continue;
            }
            if (!p.uuid().equals(b.targetPlayerId())) {
                continue;
            }
            if (b.progression().phase() >= minPhase && !isBusy(b) && b.idle() == null && (ignoreCooldown || botCooldown.getOrDefault(b.id(), Long.MIN_VALUE) <= now) && able.test(b)) {
                eligible.add(b);
            }
        }
        return eligible.isEmpty() ? null : eligible.get(ThreadLocalRandom.current().nextInt(eligible.size()));
    }

    private static void prepare(Bot bot) {
        // Stops movement, weapon use and mining so the capacity has sole control of the bot's body
        // before it starts.
        bot.motor().stopWalk();
        bot.motor().setSprinting(false);
        bot.combat().cancelWeaponUseForCapacity();
        bot.mining().cancel();
    }

    /**
     * Returns null when a capacity started, otherwise a short reason code. Debug runs ignore bot
     * cooldowns and run as tests, which skip visibility checks and ambush cooldowns.
     */
    public String debugExecute(GamePlayer player, String capacity) {
        if (player.isDead()) {
            return "must-be-alive";
        }
        if (activeBotByPlayer.containsKey(player.uuid())) {
            return "already-active";
        }

        long now = Platform.server().currentTick();
        switch (capacity.toLowerCase(Locale.ROOT)) {
            case "tnt-craft" -> {
                if (!CaveAmbush.isInCave(player.world(), player.blockPos())) {
                    return "not-in-cave";
                }
                Bot bot = selectBot(player, now, true, 1);
                if (bot == null) {
                    return "no-eligible-bot";
                }
                prepare(bot);
                return startTntAmbush(player, bot, now, true) ? null : "no-ambush-spot";
            }
            case "bow-burst" -> {
                // The first selection has no range filter, so a bot that exists but has no clear
                // shot is reported as out of range rather than missing.
                Bot eligible = selectBot(player, now, true, 4);
                if (eligible == null) {
                    return "no-eligible-bot";
                }
                Bot bot = selectBot(player, now, true, 4, b -> bowDraw(b, player, Vec3.ZERO) >= 0);
                if (bot == null) {
                    return "arrow-out-of-range";
                }
                startBowBurst(bot, player, now, true);
                return null;
            }
            case "firework-crossbow" -> {
                Bot eligible = selectBot(player, now, true, 5);
                if (eligible == null) {
                    return "no-eligible-bot";
                }
                Bot bot = selectBot(player, now, true, 5, b -> fireworkReaches(b, player, Vec3.ZERO));
                if (bot == null) {
                    return "firework-out-of-range";
                }
                startFirework(player, bot, now, true);
                return null;
            }
            default -> {
                return "unknown";
            }
        }
    }

    /** Starts a bow burst if the bot is in phase 4 or later, sees its target and has a clear shot. */
    public boolean tryStartBowBurst(Bot bot, GamePlayer player, long now) {
        // Unlike the automatic paths, this start does not consult botCooldown; the caller decides
        // when to try.
        if (!bot.isAlive() || player.isDead() || !bot.world().equals(player.world())) {
            return false;
        }
        if (bot.progression().phase() < 4 || !player.uuid().equals(bot.targetPlayerId())) {
            return false;
        }
        if (activeBotByPlayer.containsKey(player.uuid()) || isBusy(bot) || !bot.perception().about(player).visible()) {
            return false;
        }
        if (bowDraw(bot, player, Vec3.ZERO) < 0) {
            return false;
        }
        startBowBurst(bot, player, now, false);
        return true;
    }

    private void startBowBurst(Bot bot, GamePlayer player, long now, boolean test) {
        prepare(bot);
        // Aggression is clamped to 1..10, giving 2 + round((a - 1) * 4 / 9) shots: a = 1 gives 2,
        // a = 5 gives 2 + round(1.78) = 4, and a = 10 gives 6.
        int shots = 2 + Math.round((Math.max(1, Math.min(10, Math.max(1, bot.aggression()))) - 1) * 4.0F / 9.0F);
        activeBotByPlayer.put(player.uuid(), bot.id());
        // The held item is copied so that cleanupBow can restore it after the temporary bow is
        // equipped.
        bows.put(bot.id(), new BowBurst(bot.id(), player.uuid(), bot.getItem(EquipSlot.HAND).copy(), shots, now, test));
    }

    private boolean stepBow(BowBurst s, Bot bot, long now) {
        GamePlayer p = Platform.server().player(s.player);
        if (!validContext(bot, p) || !teamSees(bot, p, s.test)) {
            cleanupBow(s, bot);
            return false;
        }

        // Aiming, standing still and feeding the motion tracker happen every tick, even while
        // waiting, so the velocity estimate used for lead stays current.
        bot.lookAt(p.eyePosition());
        bot.motor().stopWalk();
        s.aim.observe(p);
        if (now < s.nextAction) {
            return true;
        }

        BotBody e = bot.entity();
        switch (s.step) {
            case 0 -> {

                // The chosen draw only sets the earliest release tick; the actual arrow speed in
                // step 1 comes from the ticks that really elapsed.
                int draw = bowDraw(bot, p, s.aim.velocity());
                if (draw < 0) {
                    cleanupBow(s, bot);
                    return false;
                }
                bot.stand();
                bot.setItem(EquipSlot.HAND, GameItem.of(Items.BOW));
                e.startUsingItem(EquipSlot.HAND);
                s.drawStart = now;
                s.step = 1;
                s.nextAction = now + draw;
            }
            case 1 -> {

                // Speed grows with the real draw time, so waiting longer in this step yields a
                // faster arrow.
                double speed = Ballistics.bowSpeed((int) (now - s.drawStart));
                if (!arrowReaches(bot, p, s.aim.velocity(), speed)) {
                    // Gives up once 40 ticks have passed since the draw began without a clear,
                    // reachable shot.
                    if (now - s.drawStart >= BOW_MAX_DRAW + BOW_HOLD_TICKS) {
                        cleanupBow(s, bot);
                        return false;
                    }
                    return true;
                }
                e.clearActiveItem();
                shootArrow(bot, p, s.aim.velocity(), speed);
                bot.swing();
                if (--s.shots > 0) {
                    s.step = 0;
                    // Pauses 4 to 8 ticks before drawing again; the last shot moves to step 2,
                    // which ends the session on the next action.
                    s.nextAction = now + 4 + ThreadLocalRandom.current().nextInt(5);
                } else {
                    s.step = 2;
                    s.nextAction = now + 1;
                }
            }
            default -> {
                cleanupBow(s, bot);
                return false;
            }
        }
        return true;
    }

    private void cleanupBow(BowBurst s, Bot bot) {
        // Items and posture are restored only for a live bot; the player entry is freed in every
        // case so the player can be targeted again.
        if (bot != null && bot.isAlive()) {
            bot.entity().clearActiveItem();
            bot.setItem(EquipSlot.HAND, s.oldMain);
            bot.stand();
        }
        activeBotByPlayer.remove(s.player);
    }

    private static void shootArrow(Bot bot, GamePlayer player, Vec3 playerVelocity, double speed) {
        BotBody e = bot.entity();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        Vec3 from = arrowOrigin(bot);
        Vec3 point = arrowTarget(player);
        double dist = point.horizontalDistance(from);
        // Spread grows with horizontal distance and is capped at 0.22, reached at 40 blocks: at 20
        // blocks it is 0.02 + 0.1 = 0.12 before the inaccuracy setting scales it. Vertical error
        // is reduced to 35 percent.
        double spread = Math.min(0.22, 0.02 + dist * 0.005) * bot.settings().projInaccuracy.value();
        point = point.add((r.nextDouble() - .5) * spread, (r.nextDouble() - .5) * spread * .35, (r.nextDouble() - .5) * spread);

        // Ballistics supplies a lead-corrected direction for the chosen speed; shootVector then
        // adds its own Gaussian jitter on top of the point offset.
        Vec3 aim = Ballistics.aimArrow(from, point, playerVelocity, speed);
        Vec3 vel = shootVector(aim, (float) speed, 0.25F * (float) bot.settings().projInaccuracy.value());
        GameArrow arrow = (GameArrow) e.launchProjectile(ProjectileKind.ARROW, vel);
        bot.manager().plugin().aim().track(arrow, bot.name(), player);
        arrow.setShooter(e);
        arrow.setPickup(Pickup.ALLOWED);
        // Only arrows at least as fast as a full 20-tick draw are critical.
        arrow.setCritical(speed >= Ballistics.bowSpeed(BOW_MAX_DRAW));
        // Pitch is 1 / (0.8..1.2), so roughly 0.83 to 1.25.
        e.world().playSound(e.position(), Sounds.ENTITY_ARROW_SHOOT, SoundCategory.PLAYERS, 1.0F, 1.0F / (r.nextFloat() * 0.4F + 0.8F));
    }

    private static Vec3 arrowOrigin(Bot bot) {
        BotBody e = bot.entity();
        // Uses the feet x and z with a height just below the eyes.
        return new Vec3(e.position().x(), e.eyePosition().y() - 0.1, e.position().z());
    }

    private static Vec3 arrowTarget(GamePlayer player) {
        // Aims at 55 percent of the player's height, roughly mid-body.
        return new Vec3(player.position().x(), player.position().y() + player.height() * 0.55, player.position().z());
    }

    /**
     * Returns the draw length from 10 to 20 ticks that hits soonest along a clear path, or -1 if
     * none does.
     */
    private static int bowDraw(Bot bot, GamePlayer player, Vec3 playerVelocity) {
        Vec3 from = arrowOrigin(bot);
        Vec3 to = arrowTarget(player);
        List<double[]> options = new ArrayList<>();
        for (int draw = BOW_MIN_DRAW; draw <= BOW_MAX_DRAW; draw++) {
            Ballistics.Shot shot = Ballistics.shotArrow(from, to, playerVelocity, Ballistics.bowSpeed(draw));
            if (shot.reachable()) {
                // The sort key is draw ticks plus flight ticks, the total time until impact. For
                // example, draw 10 with 18 flight ticks (28) is tried before draw 20 with 12
                // flight ticks (32).
                options.add(new double[]{draw + shot.ticks(), draw});
            }
        }

        options.sort(Comparator.comparingDouble(o -> o[0]));
        for (double[] o : options) {
            int draw = (int) o[1];
            // Recomputes the shot for the chosen draw instead of storing it, since the list holds
            // only the sort key and the draw.
            Ballistics.Shot shot = Ballistics.shotArrow(from, to, playerVelocity, Ballistics.bowSpeed(draw));
            if (arrowPathClear(bot.world(), from, shot.velocity(), shot.ticks())) {
                return draw;
            }
        }
        return -1;
    }

    private static boolean arrowReaches(Bot bot, GamePlayer player, Vec3 playerVelocity, double speed) {
        Vec3 from = arrowOrigin(bot);
        Ballistics.Shot shot = Ballistics.shotArrow(from, arrowTarget(player), playerVelocity, speed);
        return shot.reachable() && arrowPathClear(bot.world(), from, shot.velocity(), shot.ticks());
    }

    /**
     * Simulates the arrow tick by tick and checks each segment for a clear line, returning false
     * at the first blocked segment.
     */
    private static boolean arrowPathClear(GameWorld w, Vec3 from, Vec3 velocity, double ticks) {
        Vec3 p = from;
        Vec3 v = velocity;
        for (int t = 0; t < ticks; t++) {

            // The last step is scaled by the fractional remainder: for 3.4 flight ticks, the steps
            // are 1, 1, 1 and 0.4 of the velocity.
            Vec3 next = p.add(v.scale(Math.min(1.0, ticks - t)));
            if (!WorldUtil.clearLine(w, p, next)) {
                return false;
            }
            p = next;
            // After each step, velocity loses 1 percent to drag and y drops by 0.05 for gravity.
            v = new Vec3(v.x() * 0.99, v.y() * 0.99 - 0.05, v.z() * 0.99);
        }
        return true;
    }

    /** Normalizes the direction, adds Gaussian spread scaled by inaccuracy and scales it to the given speed. */
    public static Vec3 shootVector(Vec3 dir, float speed, float inaccuracy) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        Vec3 v = dir.normalizeUnchecked();
        // Each axis gets Gaussian noise with standard deviation 0.0075 * inaccuracy after
        // normalizing, so the final length is only close to speed, not exactly equal.
        v = v.add(new Vec3(r.nextGaussian() * 0.0075 * inaccuracy, r.nextGaussian() * 0.0075 * inaccuracy, r.nextGaussian() * 0.0075 * inaccuracy));
        return v.scale(speed);
    }

    private void startFirework(GamePlayer player, Bot bot, long now, boolean test) {
        prepare(bot);
        activeBotByPlayer.put(player.uuid(), bot.id());
        // Both hands are copied because the shot temporarily replaces the main hand with a
        // crossbow and the off hand with a rocket.
        fireworks.put(bot.id(), new FireworkShot(bot.id(), player.uuid(), bot.getItem(EquipSlot.HAND).copy(), bot.getItem(EquipSlot.OFF_HAND).copy(), now, test));
    }

    private boolean stepFirework(FireworkShot s, Bot bot, long now) {
        GamePlayer p = Platform.server().player(s.player);
        if (!validContext(bot, p) || !teamSees(bot, p, s.test)) {
            cleanupFirework(s, bot);
            return false;
        }

        bot.lookAt(p.eyePosition());
        bot.motor().stopWalk();
        s.aim.observe(p);
        if (now < s.nextAction) {
            return true;
        }

        BotBody e = bot.entity();
        switch (s.step) {
            case 0 -> {

                bot.stand();
                bot.setItem(EquipSlot.HAND, GameItem.of(Items.CROSSBOW));
                bot.setItem(EquipSlot.OFF_HAND, fireworkRocket());
                e.startUsingItem(EquipSlot.HAND);
                e.world().playSound(e.position(), Sounds.ITEM_CROSSBOW_LOADING_START, SoundCategory.PLAYERS, 1.0F, 1.0F);
                s.step = 1;
                // Loading takes 25 ticks before step 1 may fire.
                s.nextAction = now + 25;
            }
            case 1 -> {

                if (!fireworkReaches(bot, p, s.aim.velocity())) {
                    // nextAction still holds the end of loading here, so the shot is abandoned 20
                    // ticks after loading finished if no clear line appears.
                    if (now - s.nextAction >= FIREWORK_HOLD_TICKS) {
                        cleanupFirework(s, bot);
                        return false;
                    }
                    return true;
                }
                e.clearActiveItem();
                shootFirework(bot, p, s.aim.velocity());
                bot.swing();
                s.step = 2;
                // Step 2 runs 4 ticks later and only ends the session through cleanup.
                s.nextAction = now + 4;
            }
            default -> {
                cleanupFirework(s, bot);
                return false;
            }
        }
        return true;
    }

    private void cleanupFirework(FireworkShot s, Bot bot) {
        if (bot != null && bot.isAlive()) {
            bot.entity().clearActiveItem();
            bot.setItem(EquipSlot.HAND, s.oldMain);
            bot.setItem(EquipSlot.OFF_HAND, s.oldOff);
            bot.stand();
        }
        activeBotByPlayer.remove(s.player);
    }

    private static void shootFirework(Bot bot, GamePlayer player, Vec3 playerVelocity) {
        BotBody e = bot.entity();
        Vec3 from = fireworkOrigin(bot);
        ThreadLocalRandom r = ThreadLocalRandom.current();
        Vec3 point = chest(player);
        double dist = point.horizontalDistance(from);
        // Error grows with horizontal distance without a cap: 20 blocks gives 0.04 + 0.12 = 0.16,
        // applied equally on all three axes.
        double inacc = 0.04 + dist * 0.006;
        point = point.add((r.nextDouble() - .5) * inacc, (r.nextDouble() - .5) * inacc, (r.nextDouble() - .5) * inacc);
        // Leads the target at the fixed firework speed; the rocket is spawned directly with this
        // velocity instead of being fired from the held crossbow.
        Vec3 aim = Ballistics.aim(from, point, playerVelocity, FIREWORK_SPEED, 0.0, 1.0);
        Vec3 vel = shootVector(aim, (float) FIREWORK_SPEED, 0.65F);
        e.world().spawnFirework(from, fireworkRocket(), e, vel);
        e.world().playSound(e.position(), Sounds.ITEM_CROSSBOW_SHOOT, SoundCategory.PLAYERS, 1.0F, 1.0F / (r.nextFloat() * 0.4F + 0.8F));
    }

    private static GameItem fireworkRocket() {
        return Platform.server().newFireworkRocket(FIREWORK_FLIGHT, FireworkShape.BALL_LARGE, 0xFF0000, 0xFFA500);
    }

    private static Vec3 fireworkOrigin(Bot bot) {
        // Starts 0.1 below the eyes, matching where the crossbow is held.
        return bot.eyePos().add(0.0, -0.1, 0.0);
    }

    private static Vec3 chest(GamePlayer player) {
        // Same point as arrowTarget, 55 percent of the player's height.
        return new Vec3(player.position().x(), player.position().y() + player.height() * 0.55, player.position().z());
    }

    private static boolean fireworkReaches(Bot bot, GamePlayer player, Vec3 playerVelocity) {
        Vec3 from = fireworkOrigin(bot);
        Vec3 target = chest(player);
        double ticks = Ballistics.straightTicks(from, target, playerVelocity, FIREWORK_SPEED);
        // Requires a flight of at most 40 ticks and a clear straight line to where the moving
        // player is predicted to be when the rocket arrives.
        return ticks <= FIREWORK_MIN_LIFETIME && WorldUtil.clearLine(bot.world(), from, target.add(playerVelocity.scale(ticks)));
    }

    private boolean startTntAmbush(GamePlayer player, Bot bot, long now, boolean test) {
        GameWorld w = player.world();
        Pos stand = findAmbushStart(w, player);
        // Without a valid spot nothing else is changed, so a failed start leaves no cooldown and
        // no session behind.
        if (stand == null) {
            return false;
        }

        if (!test) {
            // Cooldowns of 2400 ticks are set only for ambushes that are not tests, before any
            // later step can fail.
            long until = now + CRAFTING_WINDOW_TICKS * 40L;
            playerCooldown.put(player.uuid(), until);
            botCooldown.put(bot.id(), until);
        }
        prepare(bot);
        activeBotByPlayer.put(player.uuid(), bot.id());

        // Places the bot at the centre of the stand block, 0.1 above its floor, then has it sneak
        // with TNT in hand.
        manager.teleportBot(bot, new Place(w, stand.x() + 0.5, stand.y() + 0.1, stand.z() + 0.5));
        bot.lookAt(player.eyePosition());
        bot.setSneaking(true);
        bot.setItem(EquipSlot.HAND, GameItem.of(Items.TNT));
        tnt.put(bot.id(), new TntAmbush(bot.id(), player.uuid(), stand, now, test));
        return true;
    }

    private boolean stepTnt(TntAmbush a, Bot bot, long now) {
        GamePlayer p = Platform.server().player(a.player);
        // Cancels if the player leaves the cave or dies, or once 600 ticks pass since the start,
        // whatever phase the ambush is in.
        if (!tntStillValid(a, bot, p) || now - a.started > ESCAPE_TICKS * 25L) {
            cancelTnt(a, bot);
            return false;
        }

        GameWorld w = p.world();
        if (!a.placed) {

            Knowledge k = bot.perception().about(p);
            boolean seen = a.test || k.visible();
            // Without sight, the bot walks to the last known position. Reaching it within 3 blocks
            // while still unseen ends the ambush, since it has nowhere left to search.
            Vec3 there = seen ? p.position() : k.pos();
            if (there == null || (!seen && bot.pos().distanceTo(there) <= TNT_TRIGGER_DISTANCE)) {
                cancelTnt(a, bot);
                return false;
            }
            bot.lookAt(seen ? p.eyePosition() : there.add(0, 1.5, 0));
            bot.setSneaking(true);
            Vec3 dir = there.subtract(bot.pos()).horizontal();
            // Skips walking when the target is almost straight above or below, because normalizing
            // a near-zero vector has no usable direction.
            if (dir.lengthSqr() > 1.0E-6) {
                bot.motor().walk(dir.normalize());
                if (bot.horizontalCollision() && bot.onGround()) {
                    bot.motor().jump();
                }

            }
            // TNT is placed only with the player in sight and within 3 blocks; the block is
            // registered with temporaryBlocks so it is handled there if the ambush stops before
            // ignition.
            if (seen && bot.distanceTo(p) <= TNT_TRIGGER_DISTANCE) {
                Pos tntPos = findTntPos(w, p, bot.blockPos());
                if (tntPos == null) {
                    cancelTnt(a, bot);
                    return false;
                }
                w.block(tntPos).setType(Blocks.TNT);
                manager.temporaryBlocks().add(w, tntPos, Blocks.TNT, 40);
                w.playSound(Vec3.of(tntPos), Sounds.BLOCK_GRASS_PLACE, SoundCategory.BLOCKS, 1.0F, 1.0F);
                bot.swing();
                a.tntPos = tntPos;
                a.placed = true;
                // Ignition is scheduled 2 ticks after placement.
                a.igniteAt = now + 2;
            }
            return true;
        }

        if (!a.ignited) {
            bot.motor().stopWalk();
            if (now < a.igniteAt) {
                return true;
            }
            // If the placed block is gone or changed, nothing is ignited.
            if (a.tntPos == null || w.block(a.tntPos).type() != Blocks.TNT) {
                cancelTnt(a, bot);
                return false;
            }
            // The temporary registration is dropped before the block becomes air, so the block is
            // not tracked once it turns into primed TNT.
            manager.temporaryBlocks().remove(w, a.tntPos);
            w.block(a.tntPos).setType(Blocks.AIR);
            Vec3 at = new Vec3(a.tntPos.x() + 0.5, a.tntPos.y(), a.tntPos.z() + 0.5);
            // Primed TNT is spawned at the block's bottom centre with a 40-tick fuse and the bot
            // recorded as its source.
            w.spawnTnt(at, 40, bot.entity());
            w.playSound(at, Sounds.ITEM_FLINTANDSTEEL_USE, SoundCategory.BLOCKS, 1.0F, 1.0F);

            bot.setItem(EquipSlot.HAND, GameItem.of(Items.FLINT_AND_STEEL));
            bot.swing();
            a.ignited = true;
            a.ignitedAt = now;
            return true;
        }

        Vec3 from = a.tntPos != null ? Vec3.center(a.tntPos) : bot.pos();
        Vec3 away = bot.pos().subtract(from).horizontal();
        // Runs horizontally away from the TNT; if the bot stands exactly over it, it runs toward
        // +x instead.
        away = away.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : away.normalize();
        bot.setSneaking(false);
        bot.motor().setSprinting(true);
        bot.lookAt(bot.eyePos().add(away.scale(2)));
        bot.motor().walk(away);
        if (bot.onGround() && bot.horizontalCollision()) {
            bot.motor().jump();
        }
        // After 24 ticks of running, the bot is restored and the player entry freed. Returning
        // false lets tickControlled remove the session without calling cancelTnt.
        if (now - a.ignitedAt >= ESCAPE_TICKS) {
            bot.motor().setSprinting(false);
            bot.stand();
            bot.inventory().restorePreferredMainHand();
            activeBotByPlayer.remove(a.player);
            return false;
        }
        return true;
    }

    private boolean tntStillValid(TntAmbush a, Bot bot, GamePlayer p) {
        if (bot == null || p == null || !bot.isAlive() || p.isDead() || !bot.world().equals(p.world())) {
            return false;
        }
        Pos pp = p.blockPos();
        // The player must remain in the same cave as the stand spot and, once placed, as the TNT,
        // so walking into another cave cancels the ambush.
        if (!CaveAmbush.isInCave(p.world(), pp) || !CaveAmbush.isSameCave(p.world(), pp, a.stand)) {
            return false;
        }
        return a.tntPos == null || CaveAmbush.isSameCave(p.world(), pp, a.tntPos);
    }

    private void cancelTnt(TntAmbush a, Bot bot) {
        if (bot != null && bot.isAlive()) {
            bot.motor().setSprinting(false);
            bot.stand();
            bot.inventory().restorePreferredMainHand();
        }
        activeBotByPlayer.remove(a.player);
    }

    private static Pos findAmbushStart(GameWorld w, GamePlayer player) {
        Vec3 look = player.direction().horizontal();
        // A player looking straight up or down has no horizontal facing, so +z is used as the
        // fallback.
        look = look.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : look.normalize();
        // The look vector rotated a quarter turn in the horizontal plane, giving the sideways axis
        // for offsets.
        Vec3 side = new Vec3(-look.z(), 0, look.x());
        Vec3 pp = player.position();
        Pos playerPos = player.blockPos();

        // Spots roughly 8 blocks behind the player are tried first; at each distance, sideways
        // offsets up to 2, and at each of those the player's level, then one block up or down. A
        // spot is accepted only at a squared distance of 36..144, which is 6 to 12 blocks.
        for (double dist : new double[]{8.0, 7.5, 8.5, 9.0}) {
            for (double s : new double[]{0.0, 1.0, -1.0, 2.0, -2.0}) {
                for (int yOff : new int[]{0, 1, -1}) {
                    Vec3 anchor = pp.subtract(look.scale(dist)).add(side.scale(s));
                    // x and z come from the offset point, while y comes from the player's feet
                    // level plus yOff, so the three heights stay aligned with the player.
                    Pos pos = new Pos((int) Math.floor(anchor.x()), (int) Math.floor(pp.y()) + yOff, (int) Math.floor(anchor.z()));
                    if (!validCaveStand(w, playerPos, pos)) {
                        continue;
                    }
                    double d = pos.distSqr(playerPos);
                    if (d >= 36.0 && d <= 144.0) {
                        return pos;
                    }

                }
            }
        }
        return null;
    }

    private static boolean validCaveStand(GameWorld w, Pos playerPos, Pos pos) {
        // The spot and the block above it must be loaded, free of collision and free of fluid, so
        // a standing bot fits there.
        if (!WorldUtil.isLoaded(w, pos) || WorldUtil.hasCollision(w, pos) || WorldUtil.hasCollision(w, pos.above()) || WorldUtil.hasFluid(w, pos) || WorldUtil.hasFluid(w, pos.above())) {
            return false;
        }
        // Needs a solid, non-lava floor and the same cave as the player, so the bot is not
        // teleported into a separate pocket.
        if (!WorldUtil.blocksMotion(w, pos.below()) || WorldUtil.isLava(w, pos.below())) {
            return false;
        }
        return CaveAmbush.isSameCave(w, playerPos, pos);
    }

    private static Pos findTntPos(GameWorld w, GamePlayer player, Pos botPos) {
        // forward points from the bot toward the player. The candidates are the player's own
        // block, the block past the player, the block between bot and player, then the four side
        // neighbours; some of these may repeat.
        Vec3 flat = player.position().subtract(Vec3.center(botPos)).horizontal();
        Face forward = Face.fromYaw(flat.yaw());
        Pos center = player.blockPos();
        Pos[] candidates = {center, center.relative(forward), center.relative(forward.opposite()), center.offset(0, 0, -1), center.offset(0, 0, 1), center.offset(1, 0, 0), center.offset(-1, 0, 0)};
        for (Pos c : candidates) {
            // A candidate must be replaceable, rest on a solid block, have no lava in it or below
            // it, share the player's cave, and lie within 4 blocks of the bot (16 squared).
            if (!WorldUtil.canBeReplaced(w, c) || !WorldUtil.blocksMotion(w, c.below()) || WorldUtil.isLava(w, c) || WorldUtil.isLava(w, c.below())) {
                continue;
            }
            if (!CaveAmbush.isSameCave(w, center, c) || botPos.distSqr(c) > 16.0) {
                continue;
            }

            return c;
        }
        return null;
    }

    private static boolean validContext(Bot bot, GamePlayer p) {
        return bot != null && p != null && bot.isAlive() && !p.isDead() && bot.world().equals(p.world());
    }

    private static boolean teamSees(Bot bot, GamePlayer p, boolean test) {
        // Test runs skip the visibility requirement so debug attacks work without line of sight.
        return test || bot.perception().about(p).visible();
    }

    public void clear() {
        // Each session is cleaned up with a fresh bot lookup; cleanup accepts a null bot, so
        // sessions of removed bots still free their players before the maps are emptied.
        for (TntAmbush a : tnt.values()) {
            cancelTnt(a, manager.bot(a.bot));
        }
        for (BowBurst b : bows.values()) {
            cleanupBow(b, manager.bot(b.bot));
        }
        for (FireworkShot f : fireworks.values()) {
            cleanupFirework(f, manager.bot(f.bot));
        }
        tnt.clear();
        bows.clear();
        fireworks.clear();
        activeBotByPlayer.clear();
    }

    public void forget(Bot bot) {
        // Drops the bot's sessions without restoring its items, and frees every player entry that
        // points at this bot.
        tnt.remove(bot.id());
        bows.remove(bot.id());
        fireworks.remove(bot.id());
        activeBotByPlayer.values().removeIf(id -> id.equals(bot.id()));
    }
}
