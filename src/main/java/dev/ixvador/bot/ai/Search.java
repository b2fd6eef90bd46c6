package dev.ixvador.bot.ai;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.perception.Compass;
import dev.ixvador.bot.perception.Knowledge;
import dev.ixvador.bot.perception.Perception;
import dev.ixvador.bot.perception.PlayerTravel;
import dev.ixvador.bot.perception.TowerSpotter;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Platform;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

/**
 * Off-camera search planner: decides where a bot heads for a target it
 * cannot see — through the target's portal, back through a portal, to a
 * known position, a tower, a passed-over spot, or down a compass bearing.
 */
final class Search {

    /** Bearing turn, in degrees, past which the compass point is re-picked. */
    private static final double COMPASS_DELTA_DEG = 10;
    /** How far down the bearing the compass point lies, in blocks. */
    private static final double COMPASS_WALK_DISTANCE = 24;
    /** Horizontal distance at which the compass point counts as reached. */
    private static final double COMPASS_CAPTURE_DISTANCE = 8;

    /**
     * A place to walk to and, for portals, the world and position it leads
     * to — kept apart from the walking point because a portal is reached by
     * standing in its frame and emerging somewhere else.
     */
    record Goal(Kind kind, Vec3 pos, GameWorld destWorld, Vec3 destPos) {
        /**
         * For goals that are not portals; there is no destination world or position.
         */
        Goal(Kind kind, Vec3 pos) {
            this(kind, pos, null, null);
        }
    }

    /** What a goal leads to, in priority order. */
    enum Kind {
        /** Through the portal the target took. */
        PORTAL,
        /** Back through a portal the bot came out of. */
        WAY_BACK,
        /** The target's known position. */
        CLUE,
        /** A spotted tower. */
        TOWER,
        /** A passed-over spot. */
        DIG,
        /** Down the bearing a compass reading last gave. */
        COMPASS
    }

    /** Half the width of a player's footprint. */
    private static final double BODY_HALF_WIDTH = 0.3;

    /** Height of an end portal block's surface; feet at or above it are not inside. */
    private static final double END_PORTAL_HEIGHT = 0.75;

    private final Bot bot;

    /** The current compass walking point, and the bearing it was picked for. */
    private Vec3 compassPoint;

    private Vec3 compassPointBearing;

    Search(Bot bot) {
        this.bot = bot;
    }

    /** Where to go this instant, or {@code null} when there is nothing to follow. */
    Goal choose(GamePlayer target, Knowledge know) {
        GameWorld w = bot.world();
        if (w == null) return null;
        Perception per = bot.perception();

        // A departure through a portal only counts while that portal still
        // stands (or its chunk is not loaded).
        boolean elsewhere = !target.world().id().equals(w.id());

        // A departure is looked up only when the target is on another world.
        PlayerTravel.Departure d = elsewhere
                ? bot.manager().travel().departureFrom(target.uuid(), w.id()) : null;
        // A departure through a portal counts only if it was recorded as one and that portal still
        // stands.
        boolean viaPortal = d != null && d.viaPortal()
                && portalStands(w, Vec3.bottomCenter(d.portal()));

        // The way back, only when the target did not leave by a portal;
        // dropped once its portal is gone.
        Bot.WayBack back = elsewhere && !viaPortal ? bot.wayBack(w) : null;
        if (back != null && !portalStands(w, back.portal())) back = null;
        // A way back whose world the server cannot resolve counts as none.
        GameWorld backWorld = back == null ? null : Platform.server().world(back.backWorld());

        // The compass is followed on the target's own world, or when the
        // target left through a portal.
        Vec3 bearing = per.bearing();
        // A zero bearing is treated as having no reading.
        boolean followBearing = bearing != null && !bearing.equals(Vec3.ZERO)
                && (!elsewhere || viaPortal);

        // portalKnown is only asked when the target left by a portal, so d is non-null whenever
        // PORTAL is picked.
        Kind kind = pick(elsewhere, viaPortal,
                viaPortal && per.knowsDeparture(target, d),
                backWorld != null, know.knowsPosition(),
                per.tower() != null, per.passedOver() != null, followBearing);
        if (kind == null) return null;

        return switch (kind) {
            case PORTAL ->
                    new Goal(kind, Vec3.bottomCenter(d.portal()), d.to(), d.toPos());
            case WAY_BACK ->
                    new Goal(kind, back.portal(), backWorld, back.backPos());
            case CLUE -> new Goal(kind, know.pos());
            case TOWER -> new Goal(kind, TowerSpotter.standingOn(per.tower()));
            case DIG -> new Goal(kind, per.passedOver());
            case COMPASS -> new Goal(kind, compassPoint(bearing));
        };
    }

    /**
     * The priority ladder, apart from its inputs: the target's portal, the
     * way back, the known position, a tower, a passed-over spot, the
     * compass — or nothing.
     */
    static Kind pick(boolean elsewhere, boolean viaPortal, boolean portalKnown,
            boolean wayBack, boolean knowsPosition, boolean tower,
            boolean passedOver, boolean bearing) {
        // Follow the target through the portal it took.
        if (elsewhere && viaPortal && portalKnown) return Kind.PORTAL;
        // Back through the portal the bot came out of.
        if (elsewhere && !viaPortal && wayBack) return Kind.WAY_BACK;
        // A known position is followed even when the target is on another world.
        if (knowsPosition) return Kind.CLUE;
        // Towers and passed-over spots only count on the target's world.
        if (!elsewhere && tower) return Kind.TOWER;
        if (!elsewhere && passedOver) return Kind.DIG;
        if (bearing) return Kind.COMPASS;
        return null;
    }

    /** The portal block at a point or one block above or below it, or {@code null}. */
    static BlockType portalAt(GameWorld w, Vec3 at) {
        Pos c = at.toPos();
        // An unloaded chunk tells nothing about the blocks in it.
        if (!w.isChunkLoaded(c.x() >> 4, c.z() >> 4)) return null;
        // Checks the block at the point and the ones directly above and below it.
        for (int dy = -1; dy <= 1; dy++) {
            BlockType t = w.type(c.x(), c.y() + dy, c.z());
            if (t == Blocks.NETHER_PORTAL || t == Blocks.END_PORTAL) return t;
        }
        return null;
    }

    /**
     * The portal a player could be standing in, over the blocks their
     * footprint and height actually overlap — corners included; an end
     * portal only counts while the feet are below its surface.
     */
    static BlockType portalTouching(GameWorld w, Vec3 feet, double height) {
        // The footprint is 0.6 wide. Feet at x = 10.8 cover block columns 10 and 11.
        int minX = (int) Math.floor(feet.x() - BODY_HALF_WIDTH);
        int maxX = (int) Math.floor(feet.x() + BODY_HALF_WIDTH);
        int minZ = (int) Math.floor(feet.z() - BODY_HALF_WIDTH);
        int maxZ = (int) Math.floor(feet.z() + BODY_HALF_WIDTH);
        int minY = (int) Math.floor(feet.y());
        // The 0.001 keeps a top edge exactly on a boundary out of the block above. Feet at y =
        // 64.0 with height 2.0 cover blocks 64–65, not 66.
        int maxY = (int) Math.floor(feet.y() + height - 0.001);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Unloaded columns are skipped rather than read.
                if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;
                for (int y = minY; y <= maxY; y++) {
                    BlockType t = w.type(x, y, z);
                    if (t == Blocks.NETHER_PORTAL
                            || t == Blocks.END_PORTAL && feet.y() < y + END_PORTAL_HEIGHT) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    /** Whether a portal still stands at a point; an unloaded column is trusted. */
    static boolean portalStands(GameWorld w, Vec3 at) {
        Pos c = at.toPos();
        // Returns true for an unloaded chunk. portalAt alone would say null there, which would
        // drop a remembered portal.
        return !w.isChunkLoaded(c.x() >> 4, c.z() >> 4) // not loaded → trust the memory
                || portalAt(w, at) != null;
    }

    /**
     * The walking point for a compass bearing: {@code
     * COMPASS_WALK_DISTANCE} blocks down the bearing, on whatever ground
     * is under it. Re-picked only when the bearing turned more than
     * {@code COMPASS_DELTA_DEG} or the bot has got within
     * {@code COMPASS_CAPTURE_DISTANCE} of the point — so arriving picks
     * the next point instead of stopping.
     */
    private Vec3 compassPoint(Vec3 bearing) {
        Vec3 here = bot.pos();
        // Keeps the point steady while the bearing wobbles by less than 10°. Reaching it picks one
        // further on.
        if (compassPoint == null
                || compassPointBearing == null
                || Compass.angle(bearing, compassPointBearing) > COMPASS_DELTA_DEG
                || here.horizontalDistance(compassPoint) < COMPASS_CAPTURE_DISTANCE) {
            // 24 blocks out along a unit bearing.
            Vec3 ahead = here.add(bearing.scale(COMPASS_WALK_DISTANCE));
            compassPoint = onGround(ahead);
            compassPointBearing = bearing;
        }
        return compassPoint;
    }

    /**
     * A point's Y from the ground there. In the open the surface height is
     * used; on a world with a ceiling, or when the bot is more than four
     * blocks below its own surface, the nearest safe stand within twelve
     * blocks of the bot's Y is searched instead. Unchanged if nothing fits
     * or the chunk is not loaded.
     */
    private Vec3 onGround(Vec3 p) {
        GameWorld w = bot.world();
        int x = (int) Math.floor(p.x()), z = (int) Math.floor(p.z());
        if (w == null || !w.isChunkLoaded(x >> 4, z >> 4)) return p;
        Pos here = bot.blockPos();
        // Underground means more than four blocks below the surface of the bot's own column.
        boolean underground = here.y()
                < WorldUtil.surfaceYNoLeaves(w, here.x(), here.z()) - 4;
        if (!w.hasCeiling() && !underground) {
            return new Vec3(p.x(), WorldUtil.surfaceYNoLeaves(w, x, z), p.z());
        }
        int ref = here.y();
        // Alternate outward from the bot's Y: 0, +1, -1, +2, -2, ...
        for (int i = 0; i <= 24; i++) {
            // i = 0, 1, 2, 3 give offsets 0, +1, −1, +2. i = 24 gives −12, so the search spans ±12
            // in 25 checks.
            int y = ref + ((i + 1) >> 1) * ((i & 1) == 1 ? 1 : -1);
            if (WorldUtil.isSafeStand(w, new Pos(x, y, z))) return new Vec3(p.x(), y, p.z());
        }
        // Falls back to the point as given, with its original Y.
        return p;
    }

    /** Forgets the compass point. */
    void reset() {
        // The next compass goal picks a fresh point.
        compassPoint = null;
        compassPointBearing = null;
    }
}
