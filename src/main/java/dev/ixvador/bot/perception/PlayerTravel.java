/*
 * Turns per-tick player snapshots and portal events into departures. Each tick, every online
 * player goes through record, which spots a world change between consecutive ticks and asks
 * portalTaken whether a recent portal touch and transfer in the old world explain it. That touch
 * and transfer evidence is kept per player and per world, and is dropped once a world change uses
 * it or the player goes offline. The latest departure from each world and the latest arrival feed
 * departureFrom and arrivalIn, so touched and tookPortal must be reported by the time tick sees
 * the new world.
 */
package dev.ixvador.bot.perception;

import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks players' world changes and reconstructs which portal, if any, they left
 * each world through.
 */
public final class PlayerTravel {

	private record Touch(Pos portal, long tick) {
	}

	/**
	 * The from and fromPos fields hold the last snapshot in the old world, and to and toPos the
	 * first one in the new world; portal is null when no portal could be tied to the change.
	 */
	public record Departure(UUID player, GameWorld from, Vec3 fromPos, Pos portal, GameWorld to, Vec3 toPos, long tick) {
		public boolean viaPortal() {
			return portal != null;
		}
	}

	/**
	 * A player's previous snapshot; world stays null until the player's first record.
	 */
	private static final class Last {
		GameWorld world;
		Vec3 pos;
		boolean dead;
		long tick = Long.MIN_VALUE;
	}

	/**
	 * Half the width of the player's footprint, used by findPortal.
	 */
	private static final double HALF_WIDTH = 0.3D;
	static final long TOUCH_TICKS = 3L;
	static final long TRANSFER_TICKS = 20L;

	/**
	 * The evidence maps below are keyed by player, then by world.
	 */
	private final Map<UUID, Last> last = new HashMap<>();
	private final Map<UUID, Map<UUID, Touch>> touches = new HashMap<>();
	private final Map<UUID, Map<UUID, Long>> transfers = new HashMap<>();
	private final Map<UUID, Map<UUID, Departure>> departures = new HashMap<>();
	private final Map<UUID, Departure> arrivals = new HashMap<>();

	public List<Departure> tick(Collection<? extends GamePlayer> players, long now) {
		List<Departure> out = new ArrayList<>(0);
		Set<UUID> online = new HashSet<>();
		for (GamePlayer p : players) {
			online.add(p.uuid());
			Departure d = record(p.uuid(), p.world(), p.position(), p.isDead(), now);
			if (d != null) out.add(d);
		}
		// Only evidence is pruned for offline players; last, departures and arrivals outlive
		// logout.
		touches.keySet().retainAll(online);
		transfers.keySet().retainAll(online);
		return out;
	}

	/** Records that the player touched a portal block in the given world. */
	public void touched(UUID player, UUID world, Pos portal, long now) {
		touches.computeIfAbsent(player, k -> new HashMap<>()).put(world, new Touch(portal, now));
	}

	/** Records that the player was sent through a portal out of world {@code from}. */
	public void tookPortal(UUID player, UUID from, long now) {
		transfers.computeIfAbsent(player, k -> new HashMap<>()).put(from, now);
	}

	Departure record(UUID player, GameWorld world, Vec3 pos, boolean dead, long now) {
		Last l = last.computeIfAbsent(player, k -> new Last());
		// With no previous world, any arrival still held for the player is stale.
		if (l.world == null) arrivals.remove(player);
		Departure d = null;
		if (l.world != null && !l.world.id().equals(world.id())) {
			// Example: last seen at tick 99 in one world and now at tick 100 in another gives a
			// departure; last seen at 97 instead, the old departure is forgotten.
			if (l.tick == now - 1L) {
				// A player dead at the last snapshot changed worlds by respawning, not through a
				// portal.
				Pos portal = l.dead ? null : portalTaken(player, l.world, now);
				d = new Departure(player, l.world, l.pos, portal, world, pos, now);
				departures.computeIfAbsent(player, k -> new HashMap<>()).put(l.world.id(), d);
				arrivals.put(player, d);
			} else {
				// Not seen on consecutive ticks: the world change can't be tied to
				// a departure, so the old one is forgotten.
				Map<UUID, Departure> m = departures.get(player);
				if (m != null) m.remove(l.world.id());
				arrivals.remove(player);
			}
			// The old world's evidence is used up either way, so it cannot explain a later
			// departure from that world.
			forgetEvidence(player, l.world.id());
		}
		l.world = world;
		l.pos = pos;
		l.dead = dead;
		l.tick = now;
		return d;
	}

	private Pos portalTaken(UUID player, GameWorld from, long now) {
		Map<UUID, Long> left = transfers.get(player);
		Long transfer = left == null ? null : left.get(from.id());
		// Example: a transfer at tick 90 with now at 100 passes (10 <= 20); the touch must then be
		// at tick 97 or later.
		if (transfer == null || now - transfer > TRANSFER_TICKS) return null;

		Map<UUID, Touch> m = touches.get(player);
		Touch t = m == null ? null : m.get(from.id());
		return t != null && now - t.tick() <= TOUCH_TICKS ? t.portal() : null;
	}

	private void forgetEvidence(UUID player, UUID world) {
		Map<UUID, Long> left = transfers.get(player);
		if (left != null) left.remove(world);
		Map<UUID, Touch> m = touches.get(player);
		if (m != null) m.remove(world);
	}

	public Departure departureFrom(UUID player, UUID world) {
		Map<UUID, Departure> m = departures.get(player);
		return m == null ? null : m.get(world);
	}

	public Departure arrivalIn(UUID player, UUID world) {
		Departure d = arrivals.get(player);
		return d != null && d.to().id().equals(world) ? d : null;
	}

	public void clear() {
		departures.clear();
		arrivals.clear();
		last.clear();
		touches.clear();
		transfers.clear();
	}

	/**
	 * Finds the portal block nearest to {@code at} within the player's footprint, up to
	 * two blocks up or down; {@code null} if none, or if a chunk there isn't loaded.
	 */
	public static Pos findPortal(GameWorld w, Vec3 at) {
		Pos c = at.toPos();
		// Example: at.x = 5.8 spans floor(5.5) = 5 to floor(6.1) = 6, so two columns are checked.
		int minX = (int) Math.floor(at.x() - HALF_WIDTH);
		int maxX = (int) Math.floor(at.x() + HALF_WIDTH);
		int minZ = (int) Math.floor(at.z() - HALF_WIDTH);
		int maxZ = (int) Math.floor(at.z() + HALF_WIDTH);
		for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
			if (!w.isChunkLoaded(x >> 4, z >> 4)) return null;
		Pos best = null;
		double bestDist = Double.MAX_VALUE;
		for (int dy = -2; dy <= 2; dy++) for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
			Pos p = new Pos(x, c.y() + dy, z);
			BlockType t = w.type(p.x(), p.y(), p.z());
			if (t == Blocks.NETHER_PORTAL || t == Blocks.END_PORTAL) {
				double d = Vec3.center(p).distanceToSqr(at);
				// On equal distances the earlier hit wins, so the lowest dy is kept.
				if (d < bestDist) {
					bestDist = d;
					best = p;
				}
			}
		}
		return best;
	}
}
