/*
 * Every 20 ticks, this class looks for eligible players standing in a cave and, for each one,
 * tries to pick one bot hunting that player that has a recent cave sighting of them. It moves that
 * bot to a hidden spot 50 to 130 blocks from the sighting that still connects to the player's
 * cave, and in the NORMAL dimension it places a red bed nearby. The maps beds and botTargets are
 * keyed by bot id and are filled together. respawnLocation and restorePhase read them.
 * cleanupInvalid, onBlockBroken, forget and clear remove entries and the bed blocks.
 */
package dev.ixvador.tactics;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotManager;
import dev.ixvador.bot.perception.Sighting;
import dev.ixvador.platform.BedPart;
import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.Dimension;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.Platform;
import dev.ixvador.util.Face;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/** Temporary underground bed traps placed by bots hunting a player in a cave. */
public final class CaveAmbush {
    /**
     * Height cap shared by every cave test, the bed check, the respawn check and both flood fills;
     * a cell at y 60 or above never counts as cave.
     */
    private static final int CAVE_MAX_Y = 60;
    /**
     * Caps the cells a flood fill may visit: isSameCave then returns false, and caveRegion returns
     * the part it has reached so far.
     */
    private static final int MAX_SCAN_NODES = 6000;
    /**
     * Range limit checked through within: isSameCave rejects endpoints more than 96 apart, and
     * both fills skip cells farther than 96 from their origin.
     */
    private static final int MAX_RADIUS = 96;
    /**
     * Number of distinct foot cells findBedSpot may test with isSameCave; needing a ninth test
     * makes it return null.
     */
    private static final int BED_CAVE_TESTS = 8;
    private static final int RETRY_TICKS = 200;
    /**
     * The six face neighbours used by both breadth-first fills.
     */
    private static final int[][] DIRS = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

    /**
     * restorePhase holds the bot's progression phase as read just before it was teleported.
     */
    public record AmbushBed(
            UUID botId,
            UUID targetId,
            UUID worldId,
            Pos foot,
            Pos head,
            int restorePhase
    ) {}

    private final BotManager manager;
    /**
     * beds and botTargets are both keyed by bot id and are filled together when a bed is placed.
     */
    private final Map<UUID, AmbushBed> beds = new HashMap<>();
    private final Map<UUID, UUID> botTargets = new HashMap<>();
    /**
     * Per player: the tick of the last successful start, and the earliest tick a retry is allowed
     * after a failed one.
     */
    private final Map<UUID, Long> lastAmbushTick = new HashMap<>();
    private final Map<UUID, Long> nextAttemptTick = new HashMap<>();

    public CaveAmbush(BotManager manager) {
        this.manager = manager;
    }

    /**
     * True only while the bot holds a bed ambush, because botTargets gets an entry only when a bed
     * is placed.
     */
    public boolean isReserved(Bot bot) {
        return botTargets.containsKey(bot.id());
    }

    public void tick() {
        // Cleanup runs before the settings check, so existing ambushes are still torn down after
        // the feature is switched off.
        if (Platform.server().currentTick() % 20 != 0) return;
        cleanupInvalid();
        if (!manager.plugin().settings().caveAmbush.on()) return;

        long now = Platform.server().currentTick();
        // The setting is in seconds; for example 30 becomes 600 ticks.
        long cooldown = manager.plugin().settings().caveAmbushCooldown.value() * 20L;
        for (GamePlayer p : Platform.server().onlinePlayers()) {
            if (!manager.isEligibleTarget(p)) continue;
            if (!isInCave(p.world(), p.blockPos())) continue;

            Long last = lastAmbushTick.get(p.uuid());
            Long retry = nextAttemptTick.get(p.uuid());
            // The player is skipped while inside the cooldown after a success, or before the retry
            // tick after a failure.
            if ((last != null && now - last < cooldown) || (retry != null && now < retry)) continue;

            // At most one bot is sent per player on each run.
            if (tryStartOne(p)) {
                lastAmbushTick.put(p.uuid(), now);
            } else {
                nextAttemptTick.put(p.uuid(), now + RETRY_TICKS);
            }
        }
    }

    private Vec3 clueInCave(Bot b, GamePlayer target) {
        // Fetches the target's last sighting known to the bot's group or its allied groups,
        // passing 900 as the age window, and keeps it only if it lies in the bot's world and in a
        // cave.
        Sighting s = manager.intel().last(b.groupName(), manager::alliedGroups, target.uuid(),
                Platform.server().currentTick(), 900L);
        return s != null && s.world().equals(b.world().id()) && isInCave(b.world(), s.pos().toPos()) ? s.pos() : null;
    }

    private boolean tryStartOne(GamePlayer target) {
        List<Bot> candidates = new ArrayList<>();
        for (Bot b : manager.aliveBots()) {
            if (!b.world().equals(target.world()) || !target.uuid().equals(b.targetPlayerId())) continue;
            // Bots that already hold an ambush, are reserved, or have a non-null idle() are left
            // out.
            if (beds.containsKey(b.id()) || botTargets.containsKey(b.id()) || b.idle() != null) continue;
            if (clueInCave(b, target) != null) {
                candidates.add(b);
            }
        }
        if (candidates.isEmpty()) return false;

        // One candidate is picked at random.
        Bot chosen = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
        GameWorld w = target.world();
        // The clue is read again for the chosen bot; it was non-null for this bot in the loop
        // above.
        Vec3 clue = clueInCave(chosen, target);
        // Flood fill of passable cave cells around the clue; null only when no passable cell lies
        // within two blocks of it.
        Set<Long> cave = caveRegion(w, clue.toPos());
        if (cave == null) return false;
        Pos ambush = findHiddenFarPos(w, clue, target, cave);
        // Besides lying in the clue's region, the ambush point must connect to where the player
        // stands now.
        if (ambush == null || !isSameCave(w, target.blockPos(), ambush)) return false;
        BedSpot spot = null;
        // A bed is only placed in the NORMAL dimension; elsewhere the bot is still teleported but
        // gets no entry in beds or botTargets.
        if (w.dimension() == Dimension.NORMAL) {
            spot = findBedSpot(w, target.blockPos(), ambush, cave);
            if (spot == null) return false;
        }

        int restorePhase = chosen.progression().phase();
        // The spot is the block centre, 0.1 above the floor, with the target's yaw and pitch.
        Place dest = new Place(w, ambush.x() + 0.5, ambush.y() + 0.1, ambush.z() + 0.5, target.yaw(), target.pitch());
        manager.teleportBot(chosen, dest);
        chosen.setTargetPlayer(target.uuid());

        if (spot != null) {
            beds.put(chosen.id(), placeBed(chosen, w, target, spot, restorePhase));
            botTargets.put(chosen.id(), target.uuid());
        }
        return true;
    }

    private record BedSpot(Pos foot, Pos head, Face facing) {}

    /** Safe cave tile out of the target's line of sight, well away from the last clue. */
    private Pos findHiddenFarPos(GameWorld w, Vec3 around, GamePlayer target, Set<Long> cave) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Up to 64 random points on a ring around the clue; for example angle 0 and distance 50
        // from x 10.3 give x 60.
        for (int attempt = 0; attempt < 64; attempt++) {
            double angle = r.nextDouble() * Math.PI * 2.0;
            double distance = 50.0 + r.nextDouble() * 80.0;
            int x = (int) Math.floor(around.x() + Math.cos(angle) * distance);
            int z = (int) Math.floor(around.z() + Math.sin(angle) * distance);
            // Columns in unloaded chunks are skipped; x >> 4 turns block coordinates into chunk
            // coordinates.
            if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;
            int minY = Math.max(w.minHeight() + 2, 8);
            int maxY = Math.min(CAVE_MAX_Y - 2, w.maxHeight() - 3);
            // The column is scanned from the top down, so the highest qualifying cell is returned.
            for (int y = maxY; y >= minY; y--) {
                Pos c = new Pos(x, y, z);
                if (!isSafeRespawnSpot(w, c) || WorldUtil.skyLight(w, c) > 0) continue;
                // A cell with a clear line from the target's eyes is rejected, so the bot appears
                // out of sight.
                if (WorldUtil.clearLine(w, target.eyePosition(), Vec3.center(c))) continue;
                // Accepted only if the cell is within two blocks of the clue's cave region.
                if (inRegion(cave, c)) return c;
            }
        }
        return null;
    }

    /** Near the far-away ambush point, find one safe two-block bed layout inside the player's cave. */
    private static BedSpot findBedSpot(GameWorld w, Pos player, Pos near, Set<Long> cave) {
        // Caches isSameCave results per foot cell, because each larger square repeats the cells of
        // the smaller ones.
        Map<Long, Boolean> sameCave = new HashMap<>();
        Face[] faces = {Face.NORTH, Face.EAST, Face.SOUTH, Face.WEST};
        for (int radius = 1; radius <= 5; radius++) {
            for (Face facing : faces) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        Pos foot = near.offset(dx, 0, dz);
                        // The head half is the block one step in the facing direction from the
                        // foot.
                        Pos head = foot.relative(facing);
                        if (!canPlaceBed(w, foot, head) || !inRegion(cave, foot)) continue;
                        Boolean same = sameCave.get(foot.asLong());
                        if (same == null) {
                            // Bounds the expensive connectivity tests; after eight distinct cells
                            // the search stops with null.
                            if (sameCave.size() >= BED_CAVE_TESTS) return null;
                            same = isSameCave(w, player, foot);
                            sameCave.put(foot.asLong(), same);
                        }
                        if (same) return new BedSpot(foot, head, facing);
                    }
                }
            }
        }
        return null;
    }

    private AmbushBed placeBed(Bot bot, GameWorld w, GamePlayer target, BedSpot spot, int restorePhase) {
        // Both halves get the same facing so they form one bed.
        w.block(spot.foot()).setBed(Blocks.RED_BED, spot.facing(), BedPart.FOOT);
        w.block(spot.head()).setBed(Blocks.RED_BED, spot.facing(), BedPart.HEAD);
        // Path data at both cells is invalidated, since they now hold blocks.
        manager.plugin().pathService().invalidate(w, spot.foot());
        manager.plugin().pathService().invalidate(w, spot.head());
        // The bot looks at and swings toward the foot half of the bed it placed.
        bot.lookAt(Vec3.center(spot.foot()));
        bot.swing();
        return new AmbushBed(bot.id(), target.uuid(), w.id(), spot.foot(), spot.head(), restorePhase);
    }

    private static boolean canPlaceBed(GameWorld w, Pos foot, Pos head) {
        // Both halves must be below the cap, have no sky light, be replaceable and free of fluid,
        // and rest on a solid block that is not lava.
        if (foot.y() >= CAVE_MAX_Y || head.y() >= CAVE_MAX_Y) return false;
        if (WorldUtil.skyLight(w, foot) > 0 || WorldUtil.skyLight(w, head) > 0) return false;
        if (!WorldUtil.canBeReplaced(w, foot) || !WorldUtil.canBeReplaced(w, head)) return false;
        if (WorldUtil.hasFluid(w, foot) || WorldUtil.hasFluid(w, head)) return false;
        return WorldUtil.blocksMotion(w, foot.below()) && WorldUtil.blocksMotion(w, head.below())
                && !WorldUtil.isLava(w, foot.below()) && !WorldUtil.isLava(w, head.below());
    }

    private boolean isBedValid(AmbushBed bed) {
        GameWorld w = manager.plugin().server().world(bed.worldId());
        if (w == null) return false;
        // The bed counts as standing while both cells still report the bed part they were placed
        // with; a missing world counts as invalid.
        return w.block(bed.foot()).bedPart() == BedPart.FOOT
                && w.block(bed.head()).bedPart() == BedPart.HEAD;
    }

    /** Return a respawn point while a same-cave bed ambush is active. */
    public Place respawnLocation(Bot bot) {
        AmbushBed bed = beds.get(bot.id());
        if (bed == null) return null;
        GamePlayer target = Platform.server().player(bed.targetId());
        GameWorld w = manager.plugin().server().world(bed.worldId());
        // Any failed condition ends the ambush here: the bed blocks and reservation are dropped,
        // and null is returned.
        if (target == null || target.isDead() || w == null || !target.world().equals(w)
                || !isInCave(w, target.blockPos()) || !isBedValid(bed)
                || !isSameCave(w, target.blockPos(), bed.foot())) {
            removeBed(bot.id());
            botTargets.remove(bot.id());
            return null;
        }
        // Squares of radius 0 to 4 around the foot, at the foot's height, are searched, and the
        // first safe cell wins.
        for (int r = 0; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    Pos p = bed.foot().offset(dx, 0, dz);
                    if (isSafeRespawnSpot(w, p)) {
                        return new Place(w, p.x() + 0.5, p.y() + 0.1, p.z() + 0.5);
                    }
                }
            }
        }
        // If no safe cell is found, the bot spawns 0.6 above the foot block, on top of the bed.
        return new Place(w, bed.foot().x() + 0.5, bed.foot().y() + 0.6, bed.foot().z() + 0.5);
    }

    public int restorePhase(Bot bot) {
        AmbushBed bed = beds.get(bot.id());
        // Takes the larger of the recorded and current phase, so a respawn never drops below the
        // phase held when the ambush began.
        return bed == null ? bot.progression().phase() : Math.max(bed.restorePhase(), bot.progression().phase());
    }

    private void cleanupInvalid() {
        List<UUID> toCleanup = new ArrayList<>();
        // Bot ids are collected first and removed afterwards, so botTargets is not changed while
        // it is being iterated.
        for (Map.Entry<UUID, UUID> e : botTargets.entrySet()) {
            GamePlayer target = Platform.server().player(e.getValue());
            AmbushBed bed = beds.get(e.getKey());
            if (target == null || target.isDead() || bed == null) {
                toCleanup.add(e.getKey());
                continue;
            }
            GameWorld w = target.world();
            // The target's current world must match the bed's world; the cave, bed and
            // connectivity checks follow the same rules as respawnLocation.
            boolean valid = w.id().equals(bed.worldId())
                    && isInCave(w, target.blockPos()) && isBedValid(bed)
                    && isSameCave(w, target.blockPos(), bed.foot());
            if (!valid) {
                toCleanup.add(e.getKey());
            }
        }

        Set<UUID> endedTargets = new HashSet<>();
        for (UUID botId : toCleanup) {
            UUID t = botTargets.remove(botId);
            removeBed(botId);
            if (t != null) endedTargets.add(t);
        }

        // For each target whose ambush ended, every alive bot still on that target, with a null
        // idle() and standing in a cave, loses any bed and is passed to killSilently; a copy of
        // the bot list is iterated.
        for (UUID targetId : endedTargets) {
            for (Bot b : new ArrayList<>(manager.aliveBots())) {
                if (targetId.equals(b.targetPlayerId()) && b.idle() == null && isInCave(b.world(), b.blockPos())) {
                    removeBed(b.id());
                    botTargets.remove(b.id());
                    manager.killSilently(b);
                }
            }
        }
    }

    public void onBlockBroken(GameWorld w, Pos pos) {
        Iterator<Map.Entry<UUID, AmbushBed>> it = beds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, AmbushBed> e = it.next();
            AmbushBed bed = e.getValue();
            // Breaking either half ends that bot's ambush, drops its reservation and clears the
            // other half.
            if (bed.worldId().equals(w.id()) && (bed.foot().equals(pos) || bed.head().equals(pos))) {
                it.remove();
                botTargets.remove(e.getKey());
                removeBedBlocks(bed);
            }
        }
    }

    /**
     * Linear scan over all active beds, matching world and either half.
     */
    public boolean isAmbushBed(GameWorld w, Pos pos) {
        for (AmbushBed bed : beds.values()) {
            if (bed.worldId().equals(w.id()) && (bed.foot().equals(pos) || bed.head().equals(pos))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the bot's bed blocks and its reservation.
     */
    public void forget(UUID botId) {
        removeBed(botId);
        botTargets.remove(botId);
    }

    private void removeBed(UUID botId) {
        AmbushBed bed = beds.remove(botId);
        if (bed != null) removeBedBlocks(bed);
    }

    private static void removeBedBlocks(AmbushBed bed) {
        GameWorld w = Platform.server().world(bed.worldId());
        if (w == null) return;
        for (Pos p : new Pos[]{bed.foot(), bed.head()}) {
            // Only cells that are still a red bed are set to air, so a block placed there since is
            // left alone.
            if (w.block(p).type() == Blocks.RED_BED) {
                w.block(p).setType(Blocks.AIR, false);
            }
        }
    }

    public void clear() {
        // Ids are copied first because removeBed removes entries from beds.
        for (UUID id : new ArrayList<>(beds.keySet())) {
            removeBed(id);
        }
        botTargets.clear();
        lastAmbushTick.clear();
        nextAttemptTick.clear();
    }

    // A cave position is below y 60 with no sky light at the block and the block above it.
    public static boolean isInCave(GameWorld w, Pos pos) {
        // A null world is never a cave.
        return w != null && pos.y() < CAVE_MAX_Y
                && WorldUtil.skyLight(w, pos) <= 0
                && WorldUtil.skyLight(w, pos.above()) <= 0;
    }

    private static boolean isSafeRespawnSpot(GameWorld w, Pos p) {
        if (p.y() >= CAVE_MAX_Y || WorldUtil.skyLight(w, p) > 0) return false;
        // Needs two replaceable cells for the body, a solid floor that is not lava, and no lava in
        // the cell itself.
        return WorldUtil.canBeReplaced(w, p) && WorldUtil.canBeReplaced(w, p.above())
                && WorldUtil.blocksMotion(w, p.below())
                && !WorldUtil.isLava(w, p.below()) && !WorldUtil.isLava(w, p);
    }

    public static boolean isSameCave(GameWorld w, Pos a, Pos b) {
        // Endpoints more than 96 apart fail at once; both are then snapped to a passable cell
        // within two blocks.
        if (w == null || a == null || b == null || !within(a, b, MAX_RADIUS)) return false;
        Pos start = normalize(w, a);
        Pos target = normalize(w, b);
        if (start == null || target == null) return false;
        if (start.equals(target)) return true;

        ArrayDeque<Pos> open = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        open.add(start);
        visited.add(start.asLong());
        // Breadth-first search; coming within two blocks of the target on every axis counts as
        // connected, for example cur (10,20,10) and target (12,18,11).
        while (!open.isEmpty() && visited.size() < MAX_SCAN_NODES) {
            Pos cur = open.poll();
            if (Math.abs(cur.x() - target.x()) <= 2
                    && Math.abs(cur.y() - target.y()) <= 2
                    && Math.abs(cur.z() - target.z()) <= 2) {
                return true;
            }
            for (int[] d : DIRS) {
                Pos next = cur.offset(d[0], d[1], d[2]);
                // The bound is measured from the original a, not from the snapped start.
                if (visited.contains(next.asLong()) || !within(a, next, MAX_RADIUS) || !passable(w, next)) continue;
                visited.add(next.asLong());
                open.add(next);
            }
        }
        return false;
    }

    /**
     * Same search without a target; the visited packed positions are the region, and in caves
     * larger than the cap it is partial.
     */
    private static Set<Long> caveRegion(GameWorld w, Pos from) {
        Pos start = normalize(w, from);
        if (start == null) return null;
        ArrayDeque<Pos> open = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        open.add(start);
        visited.add(start.asLong());
        while (!open.isEmpty() && visited.size() < MAX_SCAN_NODES) {
            Pos cur = open.poll();
            for (int[] d : DIRS) {
                Pos next = cur.offset(d[0], d[1], d[2]);
                if (visited.contains(next.asLong()) || !within(from, next, MAX_RADIUS) || !passable(w, next)) continue;
                visited.add(next.asLong());
                open.add(next);
            }
        }
        return visited;
    }

    /**
     * Tests all 125 cells of the 5 by 5 by 5 cube centred on p against the region.
     */
    private static boolean inRegion(Set<Long> region, Pos p) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (region.contains(Pos.pack(p.x() + dx, p.y() + dy, p.z() + dz))) return true;
                }
            }
        }
        return false;
    }

    private static Pos normalize(GameWorld w, Pos origin) {
        // Returns the origin if it is passable, otherwise the first passable cell in the cube of
        // radius 1, then radius 2.
        if (passable(w, origin)) return origin;
        for (int r = 1; r <= 2; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        Pos c = origin.offset(dx, dy, dz);
                        if (passable(w, c)) return c;
                    }
                }
            }
        }
        return null;
    }

    private static boolean passable(GameWorld w, Pos p) {
        // Passable means below the cap, loaded, without sky light, not lava, and either air,
        // passable, replaceable or water.
        if (p.y() >= CAVE_MAX_Y || !WorldUtil.isLoaded(w, p) || WorldUtil.skyLight(w, p) > 0) return false;
        if (WorldUtil.isLava(w, p)) return false;
        GameBlock b = w.block(p);
        return b.type().is(BlockTrait.AIR) || b.isPassable() || b.isReplaceable() || WorldUtil.isWater(w, p);
    }

    private static boolean within(Pos o, Pos p, int radius) {
        // The squared distance is computed in long and compared inclusively; for example dx 96
        // with dy and dz 0 gives 9216, which is within radius 96.
        long dx = p.x() - o.x(), dy = p.y() - o.y(), dz = p.z() - o.z();
        return dx * dx + dy * dy + dz * dz <= (long) radius * radius;
    }
}
