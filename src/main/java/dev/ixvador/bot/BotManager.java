package dev.ixvador.bot;

import dev.ixvador.ManhuntHost;
import dev.ixvador.bot.ai.IdleBehavior;
import dev.ixvador.bot.mobility.PortalEntrance;
import dev.ixvador.bot.perception.Hearing;
import dev.ixvador.bot.perception.Perception;
import dev.ixvador.bot.perception.PerceptionTuning;
import dev.ixvador.bot.perception.PlayerTravel;
import dev.ixvador.bot.perception.PlayerView;
import dev.ixvador.bot.perception.Sighting;
import dev.ixvador.bot.perception.TeamIntel;
import dev.ixvador.bot.perception.Vision;
import dev.ixvador.bot.world.PlayerBlockTracker;
import dev.ixvador.bot.world.TemporaryBlocks;
import dev.ixvador.config.Settings;
import dev.ixvador.manhunt.HuntPolicy;
import dev.ixvador.manhunt.MatchService;
import dev.ixvador.manhunt.PauseService;
import dev.ixvador.manhunt.RingService;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.BotDeath;
import dev.ixvador.platform.ConfigNode;
import dev.ixvador.platform.Dimension;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameHorse;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameMode;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameRule;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Particle;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.tactics.CaveAmbush;
import dev.ixvador.tactics.TacticsManager;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/** Bot manager central: CRUD, spawn/death/idle/respawn, targets and tick. */
public final class BotManager {

    private record PendingRespawn(UUID botId, long respawnAt, String world, Vec3 deathPos) {
    }

    /**
     * 100 ticks, 5 seconds at 20 ticks per second, on pause.clock().
     */
    private static final int RESPAWN_DELAY_TICKS = 100;
    private static final double MIN_SILENT_DEATH_DISTANCE = 200.0;
    private static final double MAX_SILENT_DEATH_DISTANCE = 1000.0;
    private static final int PERSIST_INTERVAL_TICKS = 100;

    /** Mark identifying a server entity as one of this plugin's bots. */
    public static final String BOT_MARK = "bot";

    /** Mark set on a horse controlled by a bot. */
    private static final String HORSE_MARK = "cavalo_controlado";

    private static final String ENTER_NETHER = "minecraft:story/enter_the_nether";
    private static final String ENTER_END = "minecraft:story/enter_the_end";

    private final ManhuntHost plugin;
    /**
     * Insertion order fixes lookup and tie order: the first created bot wins in bot(String),
     * nearestEnemyBot and the distance ties.
     */
    private final Map<UUID, Bot> bots = new LinkedHashMap<>();
    private final Map<UUID, Bot> byEntity = new HashMap<>();
    private final Map<String, BotGroup> groups = new LinkedHashMap<>();
    private final Map<UUID, PendingRespawn> pendingRespawns = new LinkedHashMap<>();
    /**
     * Maps a bot id to the pause.clock() tick at which it is removed silently.
     */
    private final Map<UUID, Long> pendingSilentDeaths = new HashMap<>();
    private final Map<UUID, Place> customSpawnpoints = new HashMap<>();
    private final Map<UUID, Long> inaccessibleHorses = new HashMap<>();
    /**
     * Maps a horse id to the controlling bot's id.
     */
    private final Map<UUID, UUID> controlledHorses = new HashMap<>();
    private final List<PortalEntrance> entrances = new ArrayList<>();
    private final PlayerBlockTracker blockTracker = new PlayerBlockTracker();
    private final TemporaryBlocks temporaryBlocks;
    private final RingService rings;
    private final HuntPolicy policy;
    private final PauseService pause;
    private final MatchService match;
    private final TacticsManager tactics;
    private final CaveAmbush caveAmbush;
    private final Map<UUID, Long> tickErrorLog = new HashMap<>();
    private final PlayerTrail playerTrail = new PlayerTrail();
    /** Where each player went when they changed dimension. */
    private final PlayerTravel travel = new PlayerTravel();
    /** What each group knows about the players it is searching for. */
    private final TeamIntel intel = new TeamIntel();
    /** Per-tick cache of player views; cleared on the first access in a new tick. */
    private final Map<UUID, PlayerView> views = new HashMap<>();
    /**
     * MIN_VALUE never equals a real tick, so the first call always clears the cache.
     */
    private long viewsTick = Long.MIN_VALUE;
    /** Throttles how often a player's noise is reported. */
    private final Hearing.Throttle noise = new Hearing.Throttle();
    private UUID forcedTarget;
    private int globalMaxPhase;
    private boolean dirty;

    public BotManager(ManhuntHost plugin) {
        this.plugin = plugin;
        this.temporaryBlocks = new TemporaryBlocks(plugin.server(), plugin::pathService);
        this.rings = new RingService(plugin);
        this.policy = new HuntPolicy(plugin);
        this.pause = new PauseService(plugin);
        this.match = new MatchService(plugin);
        this.tactics = new TacticsManager(this);
        this.caveAmbush = new CaveAmbush(this);
    }

    public ManhuntHost plugin() {
        return plugin;
    }

    private Settings settings() {
        return plugin.settings();
    }

    public RingService rings() {
        return rings;
    }

    public HuntPolicy policy() {
        return policy;
    }

    public PauseService pause() {
        return pause;
    }

    public MatchService match() {
        return match;
    }

    /**
     * End one hunter's hunt: its tactics and any pending silent death are
     * dropped, and the bot switches to its end-of-match behavior.
     */
    public void stopHunting(Bot bot, boolean botsWon) {
        // Tactics and the pending silent death are dropped before the bot switches behavior.
        tactics.forget(bot);
        pendingSilentDeaths.remove(bot.id());
        bot.endMatch(botsWon);
    }

    /** Cancel and drop every portal entrance that is still pending. */
    public void cancelPortalArrivals() {
        for (PortalEntrance e : entrances) e.cancel();
        entrances.clear();
    }

    /** Put a hunter back on the hunt; the complement of {@link #stopHunting}. */
    public void resumeHunting(Bot bot) {
        bot.clearEndBehavior();
    }

    public TacticsManager tactics() {
        return tactics;
    }

    public CaveAmbush caveAmbush() {
        return caveAmbush;
    }

    public PlayerBlockTracker blockTracker() {
        return blockTracker;
    }

    public TemporaryBlocks temporaryBlocks() {
        return temporaryBlocks;
    }

    public PlayerTrail playerTrail() {
        return playerTrail;
    }

    public PlayerTravel travel() {
        return travel;
    }

    public TeamIntel intel() {
        return intel;
    }

    /**
     * The per-tick reading of a player. Built on demand and kept until the next
     * tick, so a target read by several bots is built once.
     */
    public PlayerView playerView(GamePlayer p) {
        long now = Platform.server().currentTick();
        if (viewsTick != now) {
            // The whole cache is dropped at the first call in a new tick.
            views.clear();
            viewsTick = now;
        }
        return views.computeIfAbsent(p.uuid(), id -> PlayerView.of(p));
    }

    /** Whether two groups are allied: same name, or neither lists the other as an enemy. */
    public boolean alliedGroups(String a, String b) {
        // A null group is treated as the empty name, so two ungrouped callers are allied. Names
        // compare case-insensitively, so "Red" and "red" are allied.
        String ka = a == null ? "" : a.toLowerCase(Locale.ROOT);
        String kb = b == null ? "" : b.toLowerCase(Locale.ROOT);
        if (ka.equals(kb)) return true;
        BotGroup ga = group(a);
        BotGroup gb = group(b);
        // Hostility in either direction breaks the alliance. isEnemy receives lowercased names
        // here.
        return (ga == null || !ga.isEnemy(kb)) && (gb == null || !gb.isEnemy(ka));
    }

    /**
     * The freshest sighting of {@code target} known to {@code bot}'s allies,
     * no older than 6000 ticks.
     */
    public Sighting anchor(Bot bot, GamePlayer target) {
        if (target == null) return null;
        // 6000 ticks is the oldest sighting any ally may still use.
        return intel.last(bot.groupName(), this::alliedGroups, target.uuid(),
                Platform.server().currentTick(), PerceptionTuning.ANCHOR_MEMORY_TICKS);
    }

    /**
     * A new hunt: shared intel, travel records, noise throttling, each bot's
     * perception and remembered ways back are cleared.
     */
    public void newHunt() {
        intel.clear();
        travel.clear();
        noise.clear();
        for (Bot b : bots.values()) {
            b.perception().reset();
            b.forgetWaysBack();
        }
    }

    /**
     * A player made a vibration. Each group with a live bot in the same world
     * that hears it gets one sound report, since one group's intel is shared.
     */
    public void playerVibration(GamePlayer p, Vec3 at) {
        if (!isEligibleTarget(p)) return;
        long now = Platform.server().currentTick();
        // The throttle is checked before any bot listens, so a throttled vibration reaches no
        // group at all.
        if (!noise.allow(p.uuid(), now)) return;
        GameWorld w = p.world();
        boolean sprinting = p.isSprinting();
        Set<String> told = new HashSet<>();
        for (Bot b : bots.values()) {
            if (!b.isAlive() || b.world() != w) continue;
            // Groups are keyed exactly as alliedGroups keys them: null becomes "", and names are
            // lowercased.
            String key = b.groupName() == null ? "" : b.groupName().toLowerCase(Locale.ROOT);
            if (told.contains(key)) continue;
            if (!Hearing.hears(w, b.eyePos(), at, sprinting)) continue;
            // The group is marked only after one of its bots hears the sound, so another bot of
            // the same group can still report it.
            told.add(key);
            // The reported position is a noisy estimate from the hearer's eyes, not the real
            // source.
            Vec3 guess = Vision.estimate(b.eyePos(), at, Sighting.Kind.SOUND, Perception.randomNoise());
            intel.report(b.groupName(), new Sighting(p.uuid(), w.id(), guess, Sighting.Kind.SOUND, now));
        }
    }

    /**
     * A player completed an advancement. Only the dimension-entry ones matter
     * here.
     */
    public void playerAdvancement(GamePlayer p, String key) {
        if (!ENTER_NETHER.equals(key) && !ENTER_END.equals(key)) return;
        if (!isEligibleTarget(p)) return;
        intel.announce(p.uuid(), Platform.server().currentTick());
    }

    /**
     * A player changed dimension. A portal trip into the Nether or the End,
     * before the server has that advancement, is announced on the player's
     * first trip there.
     */
    private void playerTraveled(PlayerTravel.Departure d) {
        // Only portal trips count; other dimension changes are ignored.
        if (!d.viaPortal()) return;
        Dimension dim = d.to().dimension();
        String key = dim == Dimension.NETHER ? ENTER_NETHER
                : dim == Dimension.THE_END ? ENTER_END : null;
        GamePlayer p = Platform.server().player(d.player());
        if (key == null || p == null || !isEligibleTarget(p)) return;
        // Nothing is announced here once the server has the advancement for that key.
        if (Platform.server().hasAdvancement(key)) return;
        // The announcement is made only on the player's first portal trip into that dimension.
        if (match.firstTrip(d.player(), dim)) intel.announce(d.player(), d.tick());
    }

    /**
     * Move a bot through a portal into another dimension. It is put on solid
     * ground if needed, and the portal it arrived at is remembered so it can
     * leave the same way.
     */
    public void sendThroughPortal(Bot bot, GameWorld to, Vec3 toPos, Vec3 portalHere) {
        if (!bot.isAlive() || to == null) return;
        GameWorld from = bot.world();
        Place dest = arrivalSpot(new Place(to, toPos, bot.yaw(), 0f));
        teleportBot(bot, dest);
        // The teleporting flag set in requestDimensionChange is cleared once the bot has arrived.
        bot.brain().setTeleporting(false);
        // A way back is remembered only if a portal is found at the arrival point and the origin
        // world is known.
        Pos back = PlayerTravel.findPortal(to, toPos);
        if (back != null && from != null) {
            bot.rememberWayBack(to, Vec3.bottomCenter(back), from, portalHere);
        }
        to.playSound(dest.pos(), Sounds.BLOCK_PORTAL_TRAVEL, SoundCategory.PLAYERS, 0.6f, 1f);
    }

    private static Place arrivalSpot(Place at) {
        Pos feet = at.blockPos();
        // The exact arrival point is kept when there is room for a body and the block below blocks
        // motion. Otherwise a surface search runs.
        if (WorldUtil.hasBodySpace(at.world(), feet)
                && WorldUtil.blocksMotion(at.world(), feet.below())) {
            return at;
        }
        return resolveSurface(at);
    }

    /** Unmodifiable view of all bots registered. */
    public Collection<Bot> allBots() {
        return Collections.unmodifiableCollection(bots.values());
    }

    /** Live (non-dead) bots. */
    public List<Bot> aliveBots() {
        List<Bot> out = new ArrayList<>(bots.size());
        for (Bot b : bots.values()) if (b.isAlive()) out.add(b);
        return out;
    }

    /** Number of live bots. */
    public int aliveCount() {
        int n = 0;
        for (Bot b : bots.values()) if (b.isAlive()) ++n;
        return n;
    }

    /** Bot by registry id, or {@code null}. */
    public Bot bot(UUID id) {
        return id == null ? null : bots.get(id);
    }

    /** Look up a bot by name or visual name (both case-insensitive). */
    public Bot bot(String name) {
        // Internal name first, then visual name.
        for (Bot b : bots.values()) if (b.name().equalsIgnoreCase(name)) return b;
        for (Bot b : bots.values()) if (b.visualName().equalsIgnoreCase(name)) return b;
        return null;
    }

    /** Bots whose internal or visual name matches {@code name}. */
    public List<Bot> botsNamed(String name) {
        List<Bot> out = new ArrayList<>();
        for (Bot b : bots.values()) {
            if (b.name().equalsIgnoreCase(name) || b.visualName().equalsIgnoreCase(name)) out.add(b);
        }
        return out;
    }

    /**
     * Find the bot whose current body entity is {@code e}, or {@code null} when it
     * is not a registered bot body. The entry is validated against the bot's
     * current body id, so a stale body does not match.
     */
    public Bot byEntity(GameEntity e) {
        if (!(e instanceof BotBody)) return null;
        Bot b = byEntity.get(e.uuid());
        // An old body id can linger in byEntity. It only matches while it is still the bot's
        // current body.
        if (b == null || b.entity() == null || !b.entity().uuid().equals(e.uuid())) return null;
        return b;
    }

    /** Whether {@code e} is one of this plugin's bots (marked). */
    public boolean isBotEntity(GameEntity e) {
        return e instanceof BotBody && e.hasMark(BOT_MARK);
    }

    void registerEntity(Bot bot, BotBody m) {
        // Any earlier body entry of this bot is removed by value, so each bot has at most one
        // entry.
        byEntity.values().remove(bot);
        if (m != null) byEntity.put(m.uuid(), bot);
    }

    /** Group by name (case-insensitive). */
    public BotGroup group(String name) {
        return name == null ? null : groups.get(name.toLowerCase(Locale.ROOT));
    }

    /** Return the group, creating it if needed (preserves original case). */
    public BotGroup getOrCreateGroup(String name) {
        // The map key is lowercased, and the first spelling used becomes the group's display name.
        return groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new BotGroup(name));
    }

    /** Unmodifiable view of registered groups. */
    public Collection<BotGroup> groups() {
        return Collections.unmodifiableCollection(groups.values());
    }

    /** Whether {@code bot}'s group keeps player tracking enabled. */
    public boolean isTrackingPlayers(Bot bot) {
        BotGroup g = bot.group();
        return g == null || g.trackPlayers();
    }

    /**
     * Whether {@code bot} must not target {@code other} as an enemy, considering
     * this bot's own group enemy list plus the other bot's (mutual hostility).
     */
    public boolean isAlly(Bot bot, GameEntity other) {
        Bot o = byEntity(other);
        // The bot itself counts as an ally, and anything that is not a registered bot never does.
        if (o == null || o == bot) return o != null;
        BotGroup mine = bot.group();
        BotGroup theirs = o.group();
        // Bots without a group, or whose groups list no enemies, are allies.
        boolean enemies = (mine != null && mine.isEnemy(o.groupName()))
                || (theirs != null && theirs.isEnemy(bot.groupName()));
        return !enemies;
    }

    /**
     * Closest live bot in the same world of a group declared as an enemy of
     * {@code self}'s group, or {@code null}.
     */
    public Bot nearestEnemyBot(Bot self) {
        BotGroup g = self.group();
        if (g == null || g.enemies().isEmpty()) return null;
        Bot nearest = null;
        double best = Double.MAX_VALUE;
        for (Bot o : bots.values()) {
            if (o == self || !o.isAlive() || o.groupName() == null) continue;
            if (!g.isEnemy(o.groupName())) continue;
            if (!o.world().equals(self.world())) continue;
            double d = self.pos().distanceToSqr(o.pos());
            if (d < best) {
                best = d;
                nearest = o;
            }
        }
        return nearest;
    }

    /** Whether a player is an active, huntable target (online, alive, not spectator, not excluded). */
    public boolean isEligibleTarget(GamePlayer p) {
        // A forced target skips the hunt policy, but it must still be online, alive and not a
        // spectator.
        return isActivePlayer(p) && (p.uuid().equals(forcedTarget) || policy.canBeHunted(p));
    }

    /** Whether a player is online, alive and not a spectator, regardless of manhunt exclusion. */
    public static boolean isActivePlayer(GamePlayer p) {
        return p != null && p.isOnline() && !p.isDead() && p.gameMode() != GameMode.SPECTATOR;
    }

    /** Forced-target player UUID, or {@code null} when unforced. */
    public UUID forcedTarget() {
        return forcedTarget;
    }

    /** Force the hunt onto one player (ignoring the target mode); {@code null} clears it. */
    public void setForcedTarget(UUID id) {
        this.forcedTarget = id;
    }

    /**
     * Resolve a player target honoring the configured {@link Modes.TargetMode}
     * (and forced-target override). Returns {@code null} when the group does not
     * track players or no eligible player exists.
     */
    public GamePlayer resolvePlayerTarget(Bot bot) {
        if (!isTrackingPlayers(bot)) return null;
        if (forcedTarget != null) {
            GamePlayer forced = Platform.server().player(forcedTarget);
            // A forced target that is not eligible does not block normal selection; it falls
            // through to it.
            if (isEligibleTarget(forced)) return forced;
        }
        List<GamePlayer> candidates = new ArrayList<>();
        for (GamePlayer p : Platform.server().onlinePlayers()) if (isEligibleTarget(p)) candidates.add(p);
        if (candidates.isEmpty()) return null;
        // Prefer players in the bot's own world.
        List<GamePlayer> same = new ArrayList<>();
        for (GamePlayer p : candidates) if (p.world().equals(bot.world())) same.add(p);
        // Players in the bot's own world are preferred. When none are, every candidate is 1e7
        // away, so both distance modes return the first candidate in server order.
        List<GamePlayer> pool = same.isEmpty() ? candidates : same;

        return switch (settings().targetMode.get()) {
            case CLOSEST_PLAYER -> byDistance(bot, pool, true);
            case FARTHEST_PLAYER -> byDistance(bot, pool, false);
            case EQUAL_BOTS_PER_PLAYER -> balanced(bot, pool);
        };
    }

    /** Distance to a player; 1e7 when the player is in another world. */
    private static double dist(Bot bot, GamePlayer p) {
        // 1e7 stands for "another world". It is larger than any same-world distance, so
        // cross-world players lose CLOSEST and win FARTHEST.
        return p.world().equals(bot.world()) ? bot.distanceTo(p) : 1E07;
    }

    private static GamePlayer byDistance(Bot bot, List<GamePlayer> pool, boolean closest) {
        GamePlayer best = null;
        // -1 lets any distance, including 0, win in farthest mode.
        double bestD = closest ? Double.MAX_VALUE : -1.0;
        for (GamePlayer p : pool) {
            double d = dist(bot, p);
            if (closest ? d < bestD : d > bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /**
     * EQUAL_BOTS_PER_PLAYER: count live bots per player and target the one with
     * the fewest. The current target is kept while it is within one bot of the
     * minimum.
     */
    private GamePlayer balanced(Bot bot, List<GamePlayer> pool) {
        Map<UUID, Integer> counts = new HashMap<>();
        Map<UUID, GamePlayer> byId = new HashMap<>();
        // Only players in the pool are counted. Bots targeting someone outside it are ignored, and
        // the asking bot is left out so it does not count itself.
        for (GamePlayer p : pool) { counts.put(p.uuid(), 0); byId.put(p.uuid(), p); }
        for (Bot o : bots.values()) {
            if (o != bot && o.isAlive() && o.targetPlayerId() != null) {
                counts.computeIfPresent(o.targetPlayerId(), (k, v) -> v + 1);
            }
        }
        int min = Integer.MAX_VALUE;
        for (int c : counts.values()) min = Math.min(min, c);
        // Allow a 1-bot imbalance before switching...
        GamePlayer closest = byDistance(bot, pool, true);
        // ...unless someone is much closer.
        double closestDist = closest == null ? Double.MAX_VALUE : dist(bot, closest);
        UUID currentId = bot.targetPlayerId();
        // The current target is kept while its hunter count is at most one above the least-hunted
        // player. With counts A=2 and B=1, a bot on A stays; with A=3 and B=1 it moves.
        if (currentId != null && counts.containsKey(currentId)
                && counts.get(currentId) <= min + 1) {
            GamePlayer current = byId.get(currentId);
            // Keep current unless another is meaningfully closer (different + ≥2.5 blocks and close-by ≤10).
            if (closest != null && !closest.uuid().equals(currentId)) {
                // current is never null here, because counts and byId are filled with the same
                // keys.
                double gain = dist(bot, current) - closestDist;
                // A nearby player may still win: the closest player must be within 10 blocks and
                // at least 2.5 blocks nearer than the current one. With the current target at 14
                // and another at 9, the gain is 5 and the bot switches, whatever the counts are.
                if (closestDist <= 10.0 && gain >= 2.5) return closest;
            }
            return current;
        }
        GamePlayer best = null;
        int bestCount = Integer.MAX_VALUE;
        double bestDist = Double.MAX_VALUE;
        for (GamePlayer p : pool) {
            int c = counts.getOrDefault(p.uuid(), 0);
            double d = dist(bot, p);
            // Otherwise the fewest hunters wins, and a tie goes to the nearer player.
            if (c < bestCount || (c == bestCount && d < bestDist)) {
                best = p;
                bestCount = c;
                bestDist = d;
            }
        }
        return best;
    }

    /** Record a reached phase; returns whether it is a new global maximum. */
    public boolean notePhaseReached(int phase) {
        // Only a strictly higher phase counts as new.
        if (phase > globalMaxPhase) {
            globalMaxPhase = phase;
            return true;
        }
        return false;
    }

    /** Recompute the global phase from the bots' current phases. */
    public void resetGlobalPhase() {
        globalMaxPhase = 0;
        // May lower the maximum, unlike notePhaseReached.
        for (Bot b : bots.values()) globalMaxPhase = Math.max(globalMaxPhase, b.progression().phase());
    }

    /** Temporarily blacklist a horse from being mounted. */
    public void markHorseInaccessible(GameHorse horse, int ticks) {
        // Blacklisted until the current tick plus ticks; isHorseInaccessible is false from that
        // tick on.
        inaccessibleHorses.put(horse.uuid(),
                (long) Platform.server().currentTick() + ticks);
    }

    /** Whether a horse is currently blacklisted. */
    public boolean isHorseInaccessible(GameHorse horse) {
        Long until = inaccessibleHorses.get(horse.uuid());
        return until != null && until > Platform.server().currentTick();
    }

    /**
     * Mark a horse as bot-controlled and record it so it is released if the
     * rider becomes unavailable.
     */
    public void takeHorseControl(Bot bot, GameHorse horse) {
        // holdPortalCooldown is called on every attempt, even when the horse is already controlled.
        Bot.holdPortalCooldown(horse);
        // Already controlled and frozen: nothing to re-apply.
        if (controlledHorses.containsKey(horse.uuid()) && !horse.isAware()) return;
        // Freeze the horse's own AI so it stands still, then mark the controller.
        horse.stopPathfinding();
        horse.setAware(false);
        horse.setMark(HORSE_MARK, bot.id().toString());
        controlledHorses.put(horse.uuid(), bot.id());
    }

    /** Release a previously bot-controlled horse back to normal AI. */
    public void releaseHorse(GameHorse horse) {
        controlledHorses.remove(horse.uuid());
        if (horse.hasMark(HORSE_MARK)) {
            horse.removeMark(HORSE_MARK);
            horse.setAware(true);
            // The portal cooldown is cleared so a released horse can use portals at once.
            horse.setPortalCooldown(0);
        }
    }

    /**
     * Periodically verify controlled horses still have their rider, and release
     * any whose rider died or despawned.
     */
    private void tickControlledHorses() {
        if (controlledHorses.isEmpty()) return;
        // A copy is iterated because releaseHorse removes entries from controlledHorses.
        for (Map.Entry<UUID, UUID> e : new ArrayList<>(controlledHorses.entrySet())) {
            GameEntity horse = Platform.server().entity(e.getKey());
            // When the entity is gone or is not a horse, only the entry is dropped.
            if (!(horse instanceof GameHorse h)) {
                controlledHorses.remove(e.getKey());
                continue;
            }
            Bot b = bots.get(e.getValue());
            boolean ridden = b != null && b.isAlive() && b.entity() != null
                    && h.passengers().contains(b.entity());
            if (!ridden || !h.isValid()) releaseHorse(h);
        }
    }

    /** Release every bot-controlled horse. */
    private void releaseAllHorses() {
        for (UUID id : new ArrayList<>(controlledHorses.keySet())) {
            GameEntity e = Platform.server().entity(id);
            if (e instanceof GameHorse h) releaseHorse(h);
        }
        // Entries whose entity could not be found are cleared too.
        controlledHorses.clear();
    }

    // ---- creation ----

    /**
     * Create and spawn {@code count} bots. Skin resolved asynchronously; spawn
     * happens on the next server tick. {@code skinName} falls back to the visual
     * name when blank.
     */
    public CompletableFuture<List<Bot>> createBots(Place loc, String name, String skinName,
                                                   int count, BotDifficulty difficulty,
                                                   int startPhase, int aggression) {
        String skinTarget = (skinName == null || skinName.isBlank()) ? visualNameOf(name) : skinName;
        // The spawn is run through runNextTick, so it happens on the server tick however the skin
        // lookup completes.
        return plugin.skins().resolve(skinTarget).thenApplyAsync(
                skin -> spawnBots(loc, name, skin, count, difficulty, startPhase, aggression),
                r -> Platform.server().runNextTick(r));
    }

    /**
     * Where a ring around {@code given} is really centered: the configured
     * manual ring point when it is in use, otherwise {@code given}.
     */
    public Place ringCenterFor(Place given) {
        if (!manualRingPointInUse()) return given;
        Settings.RingPoint p = settings().ringPoint();
        return new Place(Platform.server().world(p.world()), p.x(), p.y(), p.z());
    }

    /**
     * Whether a manual ring center is configured in MANHUNT spawn mode but the
     * ring point or its world cannot be found.
     */
    public boolean manualRingPointMissing() {
        return settings().spawnMode.get() == Modes.SpawnMode.MANHUNT
                && settings().ringCenter.get() == Modes.RingCenter.MANUAL
                && !manualRingPointInUse();
    }

    /**
     * Whether the manual ring point is selected (MANHUNT spawn mode, MANUAL ring
     * center), set, and its world is loaded.
     */
    private boolean manualRingPointInUse() {
        if (settings().spawnMode.get() != Modes.SpawnMode.MANHUNT
                || settings().ringCenter.get() != Modes.RingCenter.MANUAL) return false;
        Settings.RingPoint p = settings().ringPoint();
        return p != null && Platform.server().world(p.world()) != null;
    }

    /** Radius of the MANHUNT ring: the configured one (at least 2), or 5 plus a fifth of the count. */
    private double ringRadius(int count) {
        double fixed = settings().ringRadius.value();
        // A configured radius of 0 or less means automatic: 10 bots give 7.0 and 7 bots give 6.4.
        // A configured value below 2 is raised to 2.
        return fixed <= 0.0 ? 5.0 + count / 5.0 : Math.max(2.0, fixed);
    }

    private List<Bot> spawnBots(Place pos, String name, SkinData skin, int count,
                                BotDifficulty difficulty, int startPhase, int aggression) {
        List<Bot> created = new ArrayList<>();
        GameWorld world = pos.world();
        String visual = visualNameOf(name);
        var mode = settings().spawnMode.get();
        double radius = ringRadius(count);
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // All bots created together share a group.
        BotGroup group = getOrCreateGroup(name);
        for (int i = 1; i <= count; i++) {
            // i starts at 1, so the last bot sits at a full turn, which is the same angle as 0.
            double angle = (2 * Math.PI * i) / count;
            Place spawn;
            if (mode == Modes.SpawnMode.NORMAL) {
                // A single bot spawns exactly at pos. Several bots get a jitter of up to 0.5
                // blocks on each axis.
                spawn = count == 1 ? pos
                        : pos.add(r.nextDouble() - 0.5, 0, r.nextDouble() - 0.5);
                spawn = spawn.withY(freeSpaceAbove(world, spawn));
            } else {
                spawn = pos.add(Math.cos(angle) * radius + (r.nextDouble() - 0.5), 0,
                        Math.sin(angle) * radius + (r.nextDouble() - 0.5));
                spawn = spawn.withY(surfaceNear(world, spawn, pos.y()));
                // Each ring bot faces the center.
                spawn = spawn.withYaw(pos.pos().subtract(spawn.pos()).yaw());
            }
            // "Hunter%" with count 3 gives Hunter1 to Hunter3, and "Hunter" gives the same names.
            // Names are not checked for uniqueness.
            String botName = name.contains("%") ? name.replace("%", String.valueOf(i)) : name + i;
            Bot bot = new Bot(this, UUID.randomUUID(), botName, visual, skin, difficulty);
            bot.setAggression(aggression);
            bot.setGroupName(group.name());
            register(bot);
            bot.spawnEntity(spawn);
            // The start phase is set before updateGear so the gear matches it.
            if (startPhase > 0) bot.progression().setInitialPhase(startPhase);
            bot.progression().updateGear();
            bot.restoreDefaultOffhand();
            announceJoin(bot);
            created.add(bot);
        }
        // MANHUNT mode gathers the bots in a ring around the spawn position. When
        // there is no ring (NORMAL mode, or the ring could not be created) the
        // hunt begins at once if any bot was created.
        boolean inRing = mode == Modes.SpawnMode.MANHUNT
                && rings.create(pos, radius, created, settings().startCountdown.value());
        if (!inRing && !created.isEmpty()) policy.beginIfIdle();
        dirty = true;
        return created;
    }

    /** Y of a safe standing spot within 4 blocks of {@code refY}. */
    private static double surfaceNear(GameWorld w, Place spawn, double refY) {
        Pos p = spawn.blockPos();
        for (int dy = 0; dy <= 4; dy++) {
            for (int sign : new int[]{1, -1}) {
                // The order is refY, +1, -1, and so on up to ±4, always relative to the center's Y
                // rather than the spawn point's. dy = 0 is tested twice.
                Pos c = new Pos(p.x(), (int) Math.floor(refY) + dy * sign, p.z());
                if (WorldUtil.isSafeStand(w, c)) return c.y();
            }
        }
        return refY;
    }

    /** First free block at {@code spawn} scanning up (normal spawns only). */
    private static double freeSpaceAbove(GameWorld w, Place spawn) {
        Pos p = spawn.blockPos();
        for (int dy = 0; dy <= 16; dy++) {
            Pos c = p.above(dy);
            // Both the feet block and the one above must be free. A fractional Y is kept when the
            // original spot is already free.
            if (!WorldUtil.hasCollision(w, c) && !WorldUtil.hasCollision(w, c.above())) return dy == 0 ? spawn.y() : c.y();
        }
        return spawn.y();
    }

    /** Visual name of a spawn name: trimmed, with "%" removed; "Bot" when blank. */
    private static String visualNameOf(String raw) {
        if (raw == null || raw.isBlank()) return "Bot";
        String t = raw.trim();
        if (!t.contains("%")) return t;
        // "%Hunter" gives "Hunter", " Hunt % " gives "Hunt", and "%" gives "Bot".
        String without = t.replace("%", "").trim();
        return without.isEmpty() ? "Bot" : without;
    }

    private void register(Bot bot) {
        bots.put(bot.id(), bot);
        plugin.tabList().add(bot);
    }

    /** Called when the body entity is created. */
    void onEntitySpawned(Bot bot) {
        registerEntity(bot, bot.entity());
        plugin.glow().apply(bot);
    }

    private void announceJoin(Bot bot) {
        if (settings().joinLeaveMessages.on()) {
            Platform.server().broadcast(Component.translatable("multiplayer.player.joined", NamedTextColor.YELLOW, Component.text(bot.visualName())));
        }
    }

    private void announceLeave(Bot bot) {
        if (settings().joinLeaveMessages.on()) {
            Platform.server().broadcast(Component.translatable("multiplayer.player.left", NamedTextColor.YELLOW, Component.text(bot.visualName())));
        }
    }

    // ---- teleport / dimension change ----

    /**
     * Move a bot to {@code dest}, refreshing the {@link #byEntity} mapping and
     * its glow, then restart its post-teleport stabilization.
     */
    public void teleportBot(Bot bot, Place dest) {
        if (!bot.isAlive()) return;
        boolean changedWorld = bot.world() != dest.world();
        // Remove glow before the bot leaves its current world.
        if (changedWorld) plugin.glow().remove(bot);
        bot.relocate(dest);
        // byEntity is rebuilt from the body the bot has after relocate.
        registerEntity(bot, bot.entity());
        plugin.glow().apply(bot);
        bot.brain().startPostTeleportStabilization();
        // While paused, the moved bot is frozen again at its new spot.
        if (pause.isPaused()) pause.refreeze(bot);
    }

    /**
     * Teleport every live bot whose internal or visual name matches {@code name}
     * to {@code target}; with several bots each is offset slightly so they don't
     * stack on one block.
     *
     * @return how many bots were teleported
     */
    public int teleportBotsToPlayer(String name, GamePlayer target) {
        List<Bot> alive = new ArrayList<>();
        for (Bot b : botsNamed(name)) if (b.isAlive()) alive.add(b);
        for (Bot b : alive) {
            // Each extra bot draws its own offset, so overlaps are unlikely but possible.
            Place spot = alive.size() == 1 ? target.place() : nearPlayer(target);
            teleportBot(b, spot);
        }
        return alive.size();
    }

    /** Teleport every live bot to {@code target}, spread slightly so they don't stack. */
    public int teleportAllTo(GamePlayer target) {
        int n = 0;
        for (Bot b : aliveBots()) {
            teleportBot(b, nearPlayer(target));
            n++;
        }
        return n;
    }

    /** A point a couple of blocks from a player, so several bots don't stack on one block. */
    private static Place nearPlayer(GamePlayer target) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return target.place().add(r.nextDouble(-2, 2), 0, r.nextDouble(-2, 2));
    }

    /**
     * A target changed dimension, leaving bots behind in {@code from}. The bots
     * stranded from it are gathered into one portal entrance toward the target's
     * arrival point, unless one already exists for that player and world.
     */
    public void requestDimensionChange(GamePlayer target, GameWorld from) {
        // At most one entrance exists per player and per world the player is now in.
        for (PortalEntrance e : entrances) {
            if (e.playerId().equals(target.uuid()) && e.worldId().equals(target.world().id())) return;
        }
        List<Bot> stuck = new ArrayList<>();
        for (Bot b : aliveBots()) {
            // Only bots in the world left behind that hunt this player, are not idling and count
            // as stranded are gathered.
            if (b.world() == from && target.uuid().equals(b.targetPlayerId())
                    && b.idle() == null && b.brain().strandedFrom(target)) {
                stuck.add(b);
                b.brain().setTeleporting(true);
            }
        }
        if (!stuck.isEmpty()) {
            PlayerTravel.Departure arrival = travel.arrivalIn(target.uuid(), target.world().id());
            // Without a recorded arrival, the world spawn is used as the anchor.
            Vec3 anchor = arrival != null ? arrival.toPos() : target.world().spawnPosition();
            entrances.add(new PortalEntrance(this, target, anchor, stuck));
        }
    }

    // ---- death / respawn ----

    /**
     * Handle a bot death: set drops per config, broadcast the death message,
     * record the kill and schedule the respawn.
     */
    public void handleDeath(Bot bot, BotDeath death) {
        BotBody e = bot.entity();
        // Vanilla drops and experience are cleared, so only the configured drops fall.
        death.clearDrops();
        death.setDroppedExp(0);
        List<GameItem> drops = bot.inventory().collectDeathDrops(
                settings().dropInventory.on(), settings().gearPersistence.get());
        for (GameItem d : drops) death.addDrop(d);

        if (settings().deathMessages.on() && e != null) {
            // Respect the world gamerule SHOW_DEATH_MESSAGES.
            Boolean show = e.world().gameRule(GameRule.SHOW_DEATH_MESSAGES);
            // A missing gamerule value is treated as showing messages.
            if (!Boolean.FALSE.equals(show)) {
                Platform.server().broadcast(plugin.deathMessages().build(bot, death.source()));
            }
        }
        GameEntity killer = death.source().causingEntity();
        match.botDied(killer);
        plugin.events().botDied(bot, death.source());
        // A null or non-bot killer matches no bot, so no kill is counted.
        if (killer instanceof GamePlayer p) plugin.events().botKilledByPlayer(bot, p);
        else {
            Bot killerBot = byEntity(killer);
            if (killerBot != null) killerBot.incrementKills();
        }
        // Poof effect at death location.
        Place deathLoc = e == null ? bot.location() : e.place();
        if (deathLoc != null && deathLoc.world() != null) {
            deathLoc.world().spawnParticle(Particle.CLOUD, deathLoc.pos().add(0, 1.0, 0), 20, 0.5, 0.5, 0.5, 0.1);
        }
        tactics.forget(bot);
        byEntity.values().remove(bot);
        plugin.glow().remove(bot);
        // Marked dead only after it is removed from byEntity and glow, and before the respawn is
        // queued.
        bot.markDead();
        queueRespawn(bot, deathLoc);
        dirty = true;
    }

    /** Silently remove a bot's body and queue its respawn (distance management). */
    public void killSilently(Bot bot) {
        if (!bot.isAlive()) return;
        Place loc = bot.location();
        tactics.forget(bot);
        byEntity.values().remove(bot);
        plugin.glow().remove(bot);
        bot.despawnEntity();
        queueRespawn(bot, loc);
        dirty = true;
    }

    /**
     * Schedule respawn for a dead bot, unless respawn is off in the config or
     * the bot should not respawn.
     */
    private void queueRespawn(Bot bot, Place deathLoc) {
        // Any pending silent death is dropped in every case, including when no respawn is queued.
        pendingSilentDeaths.remove(bot.id());
        // Without a respawn the bot stays registered but dead until it is removed.
        if (!settings().respawn.on() || !bot.shouldRespawn()) {
            return; // dead for the rest of this round.
        }
        // With no death location, the last known position and world are used. Either of them may
        // be null, and deathWorld and deathSpot handle that.
        Vec3 pos = deathLoc == null ? bot.lastKnownPos() : deathLoc.pos();
        String world = deathLoc != null && deathLoc.world() != null ? deathLoc.world().name() : bot.lastKnownWorld();
        // The respawn is due RESPAWN_DELAY_TICKS after now, on pause.clock().
        pendingRespawns.put(bot.id(), new PendingRespawn(bot.id(), pause.clock() + RESPAWN_DELAY_TICKS, world, pos));
    }

    /** Whether the bot has a pending respawn scheduled. */
    public boolean isPendingRespawn(Bot bot) {
        return pendingRespawns.containsKey(bot.id());
    }

    private void tickRespawns() {
        if (pendingRespawns.isEmpty()) return;
        long now = pause.clock();
        Iterator<PendingRespawn> it = pendingRespawns.values().iterator();
        // The respawns run after the iteration ends, so whatever they change does not disturb the
        // iterator over pendingRespawns.
        List<Runnable> actions = new ArrayList<>();
        while (it.hasNext()) {
            PendingRespawn p = it.next();
            if (now < p.respawnAt()) continue;
            it.remove();
            Bot bot = bots.get(p.botId());
            // A due entry is dropped even when it is skipped, so a bot that is alive again,
            // removed, or set not to respawn does not keep a stale entry.
            if (bot == null || bot.isAlive() || !bot.shouldRespawn()) continue;
            actions.add(() -> respawn(bot, p));
        }
        actions.forEach(Runnable::run);
    }

    private void respawn(Bot bot, PendingRespawn p) {
        // A bot waiting in an active ring respawns at its death spot and keeps waiting.
        UUID ringId = waitingRing(bot);
        // A cave ambush may provide its own respawn location.
        Place caveLoc = caveAmbush.respawnLocation(bot);
        boolean caveBed = caveLoc != null;
        Place spawn;
        if (caveBed) {
            spawn = caveLoc;
        } else if (ringId != null) {
            spawn = deathSpot(p);
        } else {
            spawn = normalRespawnLocation(bot, p);
        }
        // The queue entry has already been removed, so a respawn with no usable spot is not
        // retried.
        if (spawn == null || spawn.world() == null) return;
        // The phase is read before resetRuntime clears the previous life.
        int phase = caveBed ? caveAmbush.restorePhase(bot) : bot.progression().phase();
        // A respawn is a new life: the runtime state of the previous one is cleared.
        bot.resetRuntime();
        bot.spawnEntity(spawn);
        if (ringId != null) bot.setIdle(new IdleBehavior(bot, ringId));
        if (caveBed && bot.progression().progressionEnabled()) {
            bot.progression().startRespawnRegeneration(phase);
        } else {
            bot.progression().updateGear();
        }
        // Persistent gear is reapplied after the phase gear, so it takes precedence over it.
        bot.inventory().applyPersistentGear(bot.inventory().snapshotPersistentGear());
        bot.restoreDefaultOffhand();
        // A respawned bot gets full food, 20, with 5 saturation.
        bot.hunger().set(20, 5f);
        dirty = true;
    }

    /** The still-active ring this bot is idling for, or {@code null}. */
    private UUID waitingRing(Bot bot) {
        IdleBehavior idle = bot.idle();
        return idle != null && idle.isActive() && rings.ring(idle.ringId()) != null ? idle.ringId() : null;
    }

    /** World of a queued respawn: where the death happened, else the default world. */
    private static GameWorld deathWorld(PendingRespawn p) {
        GameWorld w = p.world() == null ? null : Platform.server().world(p.world());
        return w != null ? w : Platform.server().defaultWorld();
    }

    /** The death spot itself (or the world spawn), resolved to a safe surface. */
    private static Place deathSpot(PendingRespawn p) {
        GameWorld w = deathWorld(p);
        Vec3 pos = p.deathPos() == null ? w.spawnPosition() : p.deathPos();
        return resolveSurface(new Place(w, pos));
    }

    /**
     * Respawn spot: the bot's custom spawnpoint, its group's spawnpoint, a hidden
     * spot near the target's last known position, or the death spot.
     */
    private Place normalRespawnLocation(Bot bot, PendingRespawn p) {
        GameWorld deathWorld = deathWorld(p);
        Place custom = customSpawnpoints.get(bot.id());
        // A bot's custom spawnpoint wins over every other option.
        if (custom != null && custom.world() != null) return resolveSurface(custom);
        // A bot group may have its own respawn point.
        BotGroup g = bot.group();
        if (g != null && g.spawnpoint() != null) {
            // A group spawnpoint without a world uses the death world. A group point whose world
            // is not loaded is skipped.
            GameWorld gw = g.spawnWorld() == null ? deathWorld : Platform.server().world(g.spawnWorld());
            if (gw != null) return resolveSurface(new Place(gw, g.spawnpoint()));
        }
        // Hidden respawn near the last known position of the target. A bot with no
        // target and no sighting falls back to the death spot.
        GamePlayer target = bot.target();
        // Only an eligible target with a sighting no older than 6000 ticks gives a hidden spot.
        Sighting known = target == null || !isEligibleTarget(target) ? null : anchor(bot, target);
        GameWorld knownWorld = known == null ? null : Platform.server().world(known.world());
        if (knownWorld != null) {
            Place hidden = findHiddenLocation(knownWorld, known.pos(), target);
            if (hidden != null) return resolveSurface(hidden);
        }
        return deathSpot(p);
    }

    /**
     * Random spot in a loaded chunk around {@code around}, out of the target's
     * line of sight. @return hidden spot, or {@code null} if none found
     */
    private static Place findHiddenLocation(GameWorld w, Vec3 around, GamePlayer target) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        boolean sameWorld = target.world().id().equals(w.id());
        for (int i = 0; i < 40; i++) {
            double angle = r.nextDouble() * Math.PI * 2.0;
            // The first 20 tries look 100 to 199 blocks away and the last 20 look 40 to 99 away.
            // Far spots are tried before near ones.
            double distance = (i < 20 ? 100 + r.nextInt(100) : 40 + r.nextInt(60));
            int x = (int) (around.x() + Math.cos(angle) * distance);
            int z = (int) (around.z() + Math.sin(angle) * distance);
            if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;
            // The Nether has no usable surface height: keep the sighting's own height.
            int y = w.dimension() == Dimension.NETHER ? (int) around.y() : WorldUtil.surfaceY(w, x, z);
            // The candidate is set one block above the surface Y and centered in its column.
            Vec3 candidate = new Vec3(x + 0.5, y + 1, z + 0.5);
            // In another world there is no line of sight to test, so the first loaded candidate is
            // taken. In the same world a candidate needs the line from the target's eyes to be
            // blocked.
            if (!sameWorld || !WorldUtil.clearLine(w, target.eyePosition(), candidate)) {
                return new Place(w, candidate);
            }
        }
        return null;
    }

    /**
     * Resolve a point to a safe-to-spawn place within 24 blocks, or return the
     * input unchanged when no safe spot is found.
     */
    public static Place resolveSurface(Place anchor) {
        GameWorld w = anchor.world();
        int bx = anchor.blockX(), bz = anchor.blockZ();
        boolean nether = w.dimension() == Dimension.NETHER;
        // The search walks square rings of growing radius, from 0 to 24, and tests only each
        // ring's border. Radius 2, for example, checks 16 columns. At most 49 × 49 columns are
        // tested, and the nearest candidate ring wins.
        for (int radius = 0; radius <= 24; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    int x = bx + dx;
                    int z = bz + dz;
                    // Columns in unloaded chunks are skipped. x >> 4 gives the chunk coordinate,
                    // and it also floors correctly for negative x.
                    if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;
                    if (nether) {
                        // Scan vertically near the anchor for a floor with at least
                        // two open sides, so the bot is not spawned in a tight tunnel.
                        int baseY = anchor.blockY();
                        // The Nether scan runs top-down within 20 blocks of the anchor. It is
                        // capped at Y 118 and 4 below the world top, and floored at 3 above the
                        // world bottom.
                        int top = Math.min(w.maxHeight() - 4, Math.min(118, baseY + 20));
                        for (int y = top; y >= Math.max(w.minHeight() + 3, baseY - 20); y--) {
                            Pos feet = new Pos(x, y, z);
                            if (WorldUtil.isSafeStand(w, feet) && WorldUtil.countOpenSides(w, feet) >= 2) {
                                // Y is raised by 0.1 so the body starts just above the floor.
                                // Pitch is reset to 0 and the anchor's yaw is kept.
                                return new Place(w, x + 0.5, y + 0.1, z + 0.5, anchor.yaw(), 0f);
                            }
                        }
                    } else {
                        // In the overworld leaves are ignored when finding the surface.
                        int y = w.dimension() == Dimension.NORMAL
                                ? WorldUtil.surfaceYNoLeaves(w, x, z) : WorldUtil.surfaceY(w, x, z);
                        Pos feet = new Pos(x, y, z);
                        // A surface candidate needs at least one open side.
                        if (WorldUtil.isSafeStand(w, feet) && WorldUtil.countOpenSides(w, feet) >= 1) {
                            return new Place(w, x + 0.5, y + 0.1, z + 0.5, anchor.yaw(), 0f);
                        }
                    }
                }
            }
        }
        // If nothing is found, the unchanged input is returned. Callers may therefore get a spot
        // that is not safe.
        return anchor;
    }

    /** Set a custom respawn point used for one specific bot; {@code null} clears it. */
    public void setCustomSpawnpoint(Bot bot, Place loc) {
        if (loc == null) customSpawnpoints.remove(bot.id());
        else customSpawnpoints.put(bot.id(), loc);
    }

    // ---- removal / clearing ----

    /**
     * Remove a bot entirely: despawn the body, drop all references, stop any
     * pending respawn, and unregister from the tab list.
     */
    public void removeBot(Bot bot) {
        // Respawn is disabled first, so nothing later in this removal can queue a new life.
        bot.setShouldRespawn(false);
        pendingRespawns.remove(bot.id());
        pendingSilentDeaths.remove(bot.id());
        caveAmbush.forget(bot.id());
        tactics.forget(bot);
        customSpawnpoints.remove(bot.id());
        byEntity.values().remove(bot);
        if (bot.idle() != null) bot.idle().release();
        plugin.glow().remove(bot);
        bot.despawnEntity();
        bots.remove(bot.id());
        plugin.tabList().remove(bot);
        // The leave message is sent after unregistering, as a real player's would be.
        announceLeave(bot);
        dirty = true;
    }

    /** Remove every bot and clear all runtime state. @return bots removed */
    public int deleteAll() {
        // Counted before removal; the final save is synchronous.
        int n = bots.size();
        for (Bot b : new ArrayList<>(bots.values())) removeBot(b);
        pendingRespawns.clear();
        pendingSilentDeaths.clear();
        caveAmbush.clear();
        tactics.clear();
        rings.cancelAll();
        policy.end();
        pause.reset();
        match.reset();
        globalMaxPhase = 0;
        dirty = true;
        flush(false);
        return n;
    }

    /** Remove a group and all its bots. @return bots removed */
    public int deleteGroup(String name) {
        int n = 0;
        for (Bot b : new ArrayList<>(bots.values())) {
            if (name.equalsIgnoreCase(b.groupName())) {
                removeBot(b);
                n++;
            }
        }
        // The group is removed even if none of its bots matched.
        groups.remove(name.toLowerCase(Locale.ROOT));
        dirty = true;
        return n;
    }

    /** Enable/disable phase progression for every bot in a group. */
    public int setPhaseProgressionForGroup(String name, boolean enabled) {
        int n = 0;
        for (Bot b : bots.values()) {
            if (name.equalsIgnoreCase(b.groupName())) {
                b.progression().setProgressionEnabled(enabled);
                n++;
            }
        }
        return n;
    }

    // ---- tick ----

    /**
     * Main per-server-tick driver.
     * <p>
     * Order: player trail and travel → match → (ended or paused ticks) → rings
     * and policy → each bot's brain → tactics, cave ambushes, temporary blocks →
     * portal entrances → respawns → distance management → horses, purges and
     * persistence cadence.
     */
    public void tick() {
        // Feed the player trail and travel records before any bot brain runs.
        playerTrail.tick(plugin.server().onlinePlayers(), plugin.server().currentTick());
        // Travel records are updated before any brain runs, and the departures are handled right
        // away.
        for (PlayerTravel.Departure d : travel.tick(plugin.server().onlinePlayers(), plugin.server().currentTick())) {
            playerTraveled(d);
        }
        match.tick();
        if (match.isEnded()) {
            tickEnded();
            return;
        }
        if (pause.isPaused()) {
            tickPaused();
            return;
        }
        // Rings tick before the bots' brains run.
        rings.tick();
        policy.tick();
        // tick() may change the bot registry; iterate a snapshot.
        for (Bot bot : new ArrayList<>(bots.values())) {
            if (!bot.isAlive()) continue;
            try {
                bot.tick();
            } catch (RuntimeException ex) {
                logTickError(bot, ex);
            }
            // A bot's tick may end the match; stop the hunt tick right away.
            if (match.isEnded()) return;
        }
        tactics.tick();
        caveAmbush.tick();
        temporaryBlocks.tick();
        tickEntrances();
        tickRespawns();
        tickDistanceManagement();
        int now = Platform.server().currentTick();
        // Horses are checked every 10 ticks, caches purged every 1200 ticks, and state saved every
        // PERSIST_INTERVAL_TICKS.
        if (now % 10 == 0) tickControlledHorses();
        // Periodic purge of stale caches.
        if (now % 1_200 == 0) {
            // The purge window matches the 6000-tick window used by anchor.
            intel.purge(now, PerceptionTuning.ANCHOR_MEMORY_TICKS);
            blockTracker.purge();
            inaccessibleHorses.values().removeIf(t -> t <= now);
        }
        if (now % PERSIST_INTERVAL_TICKS == 0) flush(true);
    }

    /** Rate-limit stack traces from a bad brain tick (one per bot per minute). */
    private void logTickError(Bot bot, RuntimeException ex) {
        long now = System.currentTimeMillis();
        Long last = tickErrorLog.get(bot.id());
        // Wall-clock time, one trace per bot per 60 seconds; other failures in that window are
        // dropped.
        if (last == null || now - last > 60_000L) {
            tickErrorLog.put(bot.id(), now);
            plugin.logger().log(Level.WARNING, "Error in the tick of bot " + bot.name(), ex);
        }
    }

    /**
     * End-of-match tick: rings still tick; bots idling in an active ring run
     * their normal tick, the rest their end-of-match tick. No distance rules,
     * portal entrances or respawns.
     */
    private void tickEnded() {
        rings.tick();
        // rings.tick can change the match state. If the match is no longer ended, the rest of this
        // tick is skipped.
        if (!match.isEnded()) return;
        for (Bot bot : new ArrayList<>(bots.values())) {
            if (!bot.isAlive()) continue;
            try {
                if (bot.idle() != null && bot.idle().isActive()) bot.tick();
                else bot.tickEnded();
            } catch (RuntimeException ex) {
                logTickError(bot, ex);
            }
        }
        temporaryBlocks.tick();
        int now = Platform.server().currentTick();
        if (now % 10 == 0) tickControlledHorses();
        if (now % PERSIST_INTERVAL_TICKS == 0) flush(true);
    }

    private void tickPaused() {
        for (Bot bot : bots.values()) {
            if (!bot.isAlive()) continue;
            bot.tickPaused();
            pause.hold(bot);
        }
        pause.tick();
        temporaryBlocks.tick();
        int now = Platform.server().currentTick();
        if (now % 10 == 0) tickControlledHorses();
        if (now % PERSIST_INTERVAL_TICKS == 0) flush(true);
    }

    /** Tick the portal entrances created by {@link #requestDimensionChange} and drop finished ones. */
    private void tickEntrances() {
        if (entrances.isEmpty()) return;
        // A copy is ticked, so entrances changed during e.tick do not break the loop.
        for (PortalEntrance e : new ArrayList<>(entrances)) e.tick();
        entrances.removeIf(PortalEntrance::isFinished);
    }

    private void tickDistanceManagement() {
        long now = pause.clock();
        if (!pendingSilentDeaths.isEmpty()) {
            Iterator<Map.Entry<UUID, Long>> it = pendingSilentDeaths.entrySet().iterator();
            // Bots are collected first and removed after the loop ends. killSilently goes through
            // queueRespawn, which removes from pendingSilentDeaths, and doing that mid-iteration
            // would break the iterator.
            List<Bot> toKill = new ArrayList<>();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> e = it.next();
                // Due times are on pause.clock(), the same clock the respawn queue uses, not on
                // the server tick.
                if (now < e.getValue()) continue;
                it.remove();
                Bot b = bots.get(e.getKey());
                if (b != null && b.isAlive()) toKill.add(b);
            }
            toKill.forEach(this::killSilently);
        }
        // Due removals above run every tick, but new candidates are picked only every 20 server
        // ticks and only while silent deaths are enabled.
        if (Platform.server().currentTick() % 20 != 0 || !settings().silentDeaths.on()) return;
        for (GamePlayer p : Platform.server().onlinePlayers()) {
            if (!isEligibleTarget(p)) continue;
            Bot farthest = null;
            double max = 0;
            for (Bot b : bots.values()) {
                // Bots already due for a silent death, and bots with an idle behavior such as ring
                // waiting, are never picked.
                if (!b.isAlive() || pendingSilentDeaths.containsKey(b.id()) || b.idle() != null) continue;
                Sighting known = anchor(b, p);
                // A sighting from another dimension gives no usable distance, so that bot is not a
                // candidate.
                if (known == null || !known.world().equals(b.world().id())) continue;
                double d = b.distanceTo(known.pos());
                if (d > max) {
                    max = d;
                    farthest = b;
                }
            }
            // Each check marks at most one bot per eligible player, the one farthest from the
            // shared sighting, and only when it is at least 200 blocks away. The clamp below
            // therefore only ever limits the upper end.
            if (farthest != null && max >= MIN_SILENT_DEATH_DISTANCE) {
                double clamped = Math.min(Math.max(max, MIN_SILENT_DEATH_DISTANCE),
                        MAX_SILENT_DEATH_DISTANCE);
                // Farther bots are removed sooner: the delay is 200 ticks scaled by 200 over the
                // clamped distance. At 200 blocks it is 200 ticks, at 400 it is 100, and at 1000
                // or more it is 40, so the delay always lies between 40 and 200 ticks.
                long delay = (long) (10.0 * (MIN_SILENT_DEATH_DISTANCE / clamped) * 20.0);
                pendingSilentDeaths.put(farthest.id(), now + delay);
            }
        }
    }

    /**
     * Called when a registered bot's body disappears without a death. The bot
     * is marked dead and, on the next tick, respawned at a safe surface near its
     * last location so it does not become a permanent ghost.
     */
    public void onEntityLost(Bot bot) {
        // Only a body that is gone but not dead; a corpse has its respawn queued.
        if (bot.entity() == null || bot.entity().isValid() || bot.entity().isDead()) return;
        Place last = bot.location();
        byEntity.values().remove(bot);
        bot.markDead();
        if (last == null || last.world() == null) return;
        // Next tick, once the entity is really gone.
        Platform.server().runNextTick(() -> {
            // Rechecked a tick later: the bot must still be registered, still dead and have no
            // queued respawn.
            if (!bots.containsKey(bot.id()) || bot.isAlive() || pendingRespawns.containsKey(bot.id())) return;
            UUID returnRing = waitingRing(bot);
            bot.resetRuntime();
            bot.spawnEntity(resolveSurface(last));
            // Back to the ring it was waiting in, if that ring is still active.
            if (returnRing != null) bot.setIdle(new IdleBehavior(bot, returnRing));
            bot.progression().updateGear();
            bot.restoreDefaultOffhand();
        });
    }

    /**
     * Remove a bot entity that no registered bot owns, and release a horse that
     * still carries the control mark but is no longer controlled.
     */
    public void removeOrphan(GameEntity e) {
        // A marked bot body that no registered bot currently owns is removed.
        if (isBotEntity(e) && byEntity(e) == null) {
            e.remove();
        } else if (e instanceof GameHorse h) {
            if (!controlledHorses.containsKey(h.uuid()) && h.hasMark(HORSE_MARK)) releaseHorse(h);
        }
    }

    /** Flag persistence as dirty (saved on the next flush). */
    public void markDirty() {
        dirty = true;
    }

    /** Save bot state, groups and manhunt state, optionally asynchronously. */
    public void flush(boolean async) {
        if (!settings().persistentBots.on()) {
            // Groups and match returns still persist.
            if (dirty) {
                // Temporary mode writes an empty bot list and only the match returns, and it does
                // so only when something changed.
                plugin.storage().save(List.of(), new ArrayList<>(groups.values()), s -> match.saveReturns(s.createSection("partida")), async);
                dirty = false;
            }
            return;
        }
        // With bots present, a save is written on every call even when nothing is dirty. Only an
        // empty, clean registry skips it.
        if (!dirty && bots.isEmpty()) return;
        // Only persist bots that are alive or may still respawn.
        List<BotSnapshot> snaps = new ArrayList<>(bots.size());
        for (Bot b : bots.values()) {
            // Bots that are dead for good are not written, so they do not come back after a
            // restart.
            if (!b.shouldRespawn() && !b.isAlive()) continue;
            snaps.add(b.snapshot());
        }
        plugin.storage().save(snaps, new ArrayList<>(groups.values()), this::saveManhunt, async);
        dirty = false;
    }

    /** Save pause state, hunt policy, match and rings into {@code s}. */
    private void saveManhunt(ConfigNode s) {
        s.set("pausada", pause.isPaused());
        policy.save(s.createSection("cacada"));
        match.save(s.createSection("partida"));
        rings.save(s.createSection("rodas"));
    }

    /**
     * Inverse of {@link #saveManhunt}. Without persistent bots only the match
     * returns are loaded.
     */
    public void restoreManhunt(ConfigNode s) {
        // Section keys must match those written by saveManhunt.
        if (s == null) return;
        if (!settings().persistentBots.on()) {
            match.loadReturns(s.section("partida"));
            return;
        }
        if (s.getBoolean("pausada", false)) pause.pause();
        policy.load(s.section("cacada"));
        match.load(s.section("partida"));
        rings.load(s.section("rodas"));
    }

    /** Wipe persisted bot snapshots (persistence toggled off). */
    public void clearPersistentSnapshots() {
        plugin.storage().save(List.of(), new ArrayList<>(groups.values()), null, true);
    }

    /**
     * Load groups + bots from storage. Must run after the world is up
     * (bots spawn entities). Respects the persistent/temporary mode.
     *
     * @return bots restored
     */
    public int restore(List<BotSnapshot> snapshots, List<BotGroup> savedGroups) {
        // Groups are restored even in temporary mode. Only bots depend on persistence.
        for (BotGroup g : savedGroups) groups.put(g.name().toLowerCase(Locale.ROOT), g);
        if (!settings().persistentBots.on()) return 0;
        int n = 0;
        for (BotSnapshot s : snapshots) {
            // Ids already registered are skipped, so restoring twice does not duplicate bots.
            if (bots.containsKey(s.id())) continue;
            try {
                Bot bot = new Bot(this, s.id(), s.name(), s.visualName(), s.skin(), s.difficulty());
                bot.applySnapshotState(s);
                if (s.group() != null) getOrCreateGroup(s.group());
                register(bot);
                GameWorld w = s.world() == null ? null : Platform.server().world(s.world());
                // An unknown or missing world falls back to the default world.
                if (w == null) w = Platform.server().defaultWorld();
                Place loc = new Place(w, s.x(), s.y(), s.z(), s.yaw(), s.pitch());
                if (s.alive()) {
                    bot.spawnEntity(loc);
                    bot.applySnapshotEquipment(s);
                    bot.progression().updateGear();
                } else if (s.shouldRespawn() && settings().respawn.on()) {
                    // Bots saved dead respawn 40 ticks after loading, not after the usual delay.
                    pendingRespawns.put(bot.id(), new PendingRespawn(bot.id(), pause.clock() + 40L, w.name(), loc.pos()));
                }
                notePhaseReached(bot.progression().phase());
                n++;
            } catch (RuntimeException ex) {
                // A bad snapshot is logged and skipped, and the rest are still restored. n counts
                // only snapshots that got through.
                plugin.logger().log(Level.WARNING, "Could not restore bot " + s.name(), ex);
            }
        }
        return n;
    }

    /** Shut down: final synchronous save, then despawn bodies and clear runtime state. */
    public void shutdown() {
        if (!settings().persistentBots.on()) {
            // Temporary: the match is not kept across restart.
            match.reset();
        }
        flush(false);
        pause.shutdown();
        releaseAllHorses();
        // Bodies are despawned, but the bots stay in the registry.
        for (Bot b : bots.values()) {
            plugin.glow().remove(b);
            b.despawnEntity();
            plugin.tabList().remove(b);
        }
        rings.cancelAll();
        caveAmbush.clear();
        tactics.clear();
        temporaryBlocks.revertAll();
        entrances.clear();
    }
}
