package dev.ixvador.bot.perception;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotManager;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Platform;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;
import dev.ixvador.util.WorldUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A hunter bot's eyes: sighting reports, compass bearing, compass-flip detection,
 * tower spotting, and portal discovery.
 *
 * <p>Shared game knowledge lives in the {@link BotManager}: the placed-block tracker,
 * the travel model and the team intel - this class reads those.
 *
 * <p>Team intel is an observation log: members feed it what their senses show, and
 * every hunter queries it for the best sighting its group and allies know.
 */
public final class Perception {

	private final Bot bot;
	private final CompassFlip flip = new CompassFlip();

	private Vec3 bearing;
	private Vec3 passedOver;
	private Pos tower;
	/** The player the compass locks onto - switching targets must not inherit the old target's marks. */
	private UUID compassFor;
	/** The target this tick's {@link #about} answer was computed for. */
	private UUID knowledgeFor;
	/**
	 * Long.MIN_VALUE never equals a real tick, so it marks the cached answer as stale. reset and
	 * dismiss set it to force a recompute.
	 */
	private long knowledgeTick = Long.MIN_VALUE;
	private Knowledge knowledge = Knowledge.NOTHING;

	public Perception(Bot bot) {
		this.bot = bot;
	}

	private BotManager manager() {
		return bot.manager();
	}

	public Vec3 bearing() {
		return bearing;
	}

	public Vec3 passedOver() {
		return passedOver;
	}

	/** Drops the flip marker and the flip readings. */
	public void forgetPassedOver() {
		passedOver = null;
		flip.clear();
	}

	public Pos tower() {
		return tower;
	}

	public void forgetTower() {
		tower = null;
	}

	public void reset() {
		flip.clear();
		noise.clear();
		bearing = null;
		passedOver = null;
		tower = null;
		compassFor = null;
		knowledgeTick = Long.MIN_VALUE;
	}

	/**
	 * Per-tick gathering: sightings, the compass bearing, and - depending on whether
	 * the target is in this world - flip and tower detection or portal discovery.
	 */
	public void tick(GamePlayer target) {
		GameWorld w = bot.world();
		// With no world, or a dead bot, nothing is gathered and the previous bearing, marker and
		// tower stay as they were.
		if (w == null || !bot.isAlive()) return;
		long now = Platform.server().currentTick();

		// Looking happens before the target checks, so sightings reach the team log even when this
		// bot has no target.
		if (bot.tickDelay(PerceptionTuning.LOOK_INTERVAL_TICKS)) look(w, now);

		if (target == null || target.isDead()) {
			bearing = null;
			passedOver = null;
			tower = null;
			flip.clear();
			return;
		}
		// The flip readings, the marker and the tower all came from the old target's needle.
		if (!target.uuid().equals(compassFor)) {
			compassFor = target.uuid();
			flip.clear();
			passedOver = null;
			tower = null;
		}

		boolean sameWorld = target.world().id().equals(w.id());
		Vec3 at = Compass.pointsAt(w.id(), target, manager().travel());
		// Null when the needle points nowhere. ZERO within a quarter block of the point.
		bearing = at == null ? null : Compass.bearing(bot.pos(), at);
		if (sameWorld) {
			// A null bearing makes the flip detector drop its readings.
			Vec3 passed = flip.read(bot.pos(), bearing, now);
			if (passed != null) passedOver = passed;
			// The marker is held only while within the same 16 blocks used to trim flip readings.
			if (passedOver != null && passedOver.horizontalDistance(bot.pos()) > PerceptionTuning.FLIP_FORGET_DISTANCE)
				passedOver = null;
			if (bot.tickDelay(PerceptionTuning.TOWER_INTERVAL_TICKS)) lookForTower(w);
		} else {
			flip.clear();
			passedOver = null;
			tower = null;
			findPortal(w, target, now);
		}
	}

	/**
	 * Reports each eligible player in sight into the team's observation log, with the
	 * position estimated through that player's noise bias.
	 */
	private void look(GameWorld w, long now) {
		Vec3 eye = bot.eyePos();
		float yaw = bot.yaw();
		float pitch = bot.pitch();
		// This is compared with a squared distance, giving a reach of 130 blocks.
		double rangeSq = 16900.0;
		for (GamePlayer p : w.players()) {
			if (eye.distanceToSqr(p.position()) > rangeSq || !manager().isEligibleTarget(p)) {
				noise.remove(p.uuid()); // out of range / not a target: the next fresh look resets its bias
				continue;
			}
			PlayerView v = manager().playerView(p);
			Sighting.Kind k = Vision.look(w, eye, yaw, pitch, v);
			if (k == null) {
				noise.remove(p.uuid()); // not seen: forget its bias
				continue;
			}
			// The bias is kept while the player stays seen, so repeated estimates drift
			// consistently instead of jittering on every look.
			double[] n = noise.computeIfAbsent(p.uuid(), id -> randomNoise());
			manager().intel().report(bot.groupName(),
					new Sighting(p.uuid(), w.id(), Vision.estimate(eye, v.feet(), k, n), k, now));
		}
	}

	//region noise

	/** Per-target perception-noise vectors: the seen position is biased off the player's true position. */
	private final Map<UUID, double[]> noise = new HashMap<>();

	/** One per-player perception-noise bias: three independent uniform values in [-1, 1). */
	public static double[] randomNoise() {
		ThreadLocalRandom r = ThreadLocalRandom.current();
		return new double[]{
				r.nextDouble(-1.0, 1.0),
				r.nextDouble(-1.0, 1.0),
				r.nextDouble(-1.0, 1.0)
		};
	}

	//endregion

	/** Drops a tower that is gone or no longer in the compass direction, then looks for one if none is held. */
	private void lookForTower(GameWorld w) {
		// A held tower is checked first. A new one is searched for only once the held one is
		// dropped.
		if (tower != null && (!TowerSpotter.stillThere(w, tower) || !TowerSpotter.inCompassDirection(bot.pos(), tower, bearing)))
			tower = null;
		if (tower == null) tower = TowerSpotter.spot(w, bot.eyePos(), bot.yaw(), bot.pitch(), bearing,
				manager().blockTracker().towers(w));
	}

	private void findPortal(GameWorld w, GamePlayer target, long now) {
		PlayerTravel.Departure d = manager().travel().departureFrom(target.uuid(), w.id());
		// A departure already known to this group or its allies is not discovered again.
		if (d == null || !d.viaPortal() || knowsDeparture(target, d)) return;
		Vec3 portal = Vec3.center(d.portal());
		double dist = bot.eyePos().distanceTo(portal);
		// && binds tighter than ||: within PORTAL_NOTICE the portal is always found, and out to
		// PORTAL_DISCOVERY only with a clear line.
		if (dist <= PerceptionTuning.PORTAL_NOTICE
				|| dist <= PerceptionTuning.PORTAL_DISCOVERY && WorldUtil.clearLine(w, bot.eyePos(), portal))
			manager().intel().discover(bot.groupName(), target.uuid(), d.tick());
	}

	public boolean knowsDeparture(GamePlayer target, PlayerTravel.Departure d) {
		return manager().intel().knowsDeparture(bot.groupName(), manager()::alliedGroups, target.uuid(), d.tick());
	}

	/**
	 * What the bot knows about the target, cached per tick. A sighting in the bot's
	 * world wins: a fresh body sighting of a live target in this world is VISIBLE at
	 * the target's position, otherwise APPROX while young and LAST after that. Without
	 * one, only the compass needle speaks, if it points anywhere.
	 */
	public Knowledge about(GamePlayer target) {
		if (target == null || bot.world() == null) return Knowledge.NOTHING;
		long now = Platform.server().currentTick();
		// The cache holds one answer per tick. Asking about a different target in the same tick
		// recomputes it and overwrites it.
		if (knowledgeTick == now && target.uuid().equals(knowledgeFor)) return knowledge;
		UUID world = bot.world().id();
		Sighting s = manager().intel().best(bot.groupName(), manager()::alliedGroups, target.uuid(), now, PerceptionTuning.MEMORY_TICKS);
		Knowledge k;
		// A sighting in another world is ignored however fresh it is, and the answer falls back to
		// the compass.
		if (s != null && s.world().equals(world)) {
			long age = now - s.tick();
			// VISIBLE reports the true position rather than the noisy estimate, but only while the
			// target is alive and in this world right now.
			if (s.kind() == Sighting.Kind.BODY
					&& age <= PerceptionTuning.VISIBLE_TICKS
					&& target.world().id().equals(world) && !target.isDead())
				k = new Knowledge(Knowledge.State.VISIBLE, target.position(), age, s);
			else k = new Knowledge(age <= PerceptionTuning.APPROX_TICKS ? Knowledge.State.APPROX : Knowledge.State.LAST,
					s.pos(), age, s);
		} else k = bearing != null ? Knowledge.COMPASS_ONLY : Knowledge.NOTHING;
		knowledgeFor = target.uuid();
		knowledgeTick = now;
		return knowledge = k;
	}

	/** Retires a sighting that a search proved hollow and drops the cached answer. */
	public void dismiss(GamePlayer target, Sighting s) {
		manager().intel().dismiss(bot.groupName(), manager()::alliedGroups, target.uuid(), s.tick());
		// The cached answer may rest on the dismissed sighting, so the next about call queries
		// again.
		knowledgeTick = Long.MIN_VALUE;
	}
}
