package dev.ixvador.bot.perception;

import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The two gates on hearing - the per-player sound throttle, and the line of
 * vibration-occluding blocks between ear and sound.
 */
public final class Hearing {

	private Hearing() {
	}

	/** Throttle for revealing the target via sound: reveals a player's sounds at most once per {@link PerceptionTuning#SOUND_INTERVAL_TICKS ticks} / player. */
	public static final class Throttle {

		private final Map<UUID, Long> last = new HashMap<>();

		/** Whether {@code player} may be revealed by sound right now, stamping the time if so. */
		public boolean allow(UUID player, long now) {
			Long t = last.get(player);
			// A stamp later than now (the clock went back) is overwritten. Otherwise the player
			// would stay throttled until the clock caught up.
			if (t == null || now < t || now - t >= PerceptionTuning.SOUND_INTERVAL_TICKS) {
				last.put(player, now);
				return true;
			}
			return false;
		}

		public void clear() {
			last.clear();
		}
	}

	/**
	 * Whether a listener at {@code ear} hears a sound emitted at {@code source}: the
	 * listener must be within reach, and no vibration-occluding block may lie between them.
	 */
	public static boolean hears(GameWorld w, Vec3 ear, Vec3 source, boolean sprinting) {
		double range = sprinting ? PerceptionTuning.SOUND_RANGE_SPRINTING : PerceptionTuning.SOUND_RANGE;
		// Squared distances avoid a square root. Sprinting doubles the reach from 8 to 16 blocks.
		return ear.distanceToSqr(source) <= range * range && !occluded(w, source, ear);
	}

	/** Amanatides–Woo traversal: true if any vibration-occluding block lies strictly between {@code from} and {@code to}. */
	static boolean occluded(GameWorld w, Vec3 from, Vec3 to) {
		// b is the listener's cell, and it is never tested. The source's own cell is never tested
		// either, because testing starts after the first step.
		Pos b = to.toPos();
		Pos p = from.toPos();
		int x = p.x(), y = p.y(), z = p.z();
		Vec3 d = to.subtract(from);
		int stepX = (int) Math.signum(d.x());
		int stepY = (int) Math.signum(d.y());
		int stepZ = (int) Math.signum(d.z());
		// Delta is the fraction of d needed to cross one whole cell on that axis. A zero component
		// never steps.
		double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(d.x());
		double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(d.y());
		double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(d.z());
		// The fraction of d at which the ray meets the first cell boundary. Example: from.x 3.2,
		// d.x 2 gives deltaX 0.5 and nextX (4 − 3.2) × 0.5 = 0.4.
		double nextX = stepX == 0 ? Double.POSITIVE_INFINITY : ((stepX > 0 ? x + 1 - from.x() : from.x() - x) * deltaX);
		double nextY = stepY == 0 ? Double.POSITIVE_INFINITY : ((stepY > 0 ? y + 1 - from.y() : from.y() - y) * deltaY);
		double nextZ = stepZ == 0 ? Double.POSITIVE_INFINITY : ((stepZ > 0 ? z + 1 - from.z() : from.z() - z) * deltaZ);
		// Each step crosses one face, so the Manhattan distance between the two cells is exactly
		// the step count and the walk ends in the listener's cell.
		int faces = Math.abs(b.x() - x) + Math.abs(b.y() - y) + Math.abs(b.z() - z);
		for (int i = 0; i < faces; i++) {
			// On equal crossings X yields to Y or Z, and Y yields to Z.
			if (nextX < nextY && nextX < nextZ) {
				x += stepX;
				nextX += deltaX;
			} else if (nextY < nextZ) {
				y += stepY;
				nextY += deltaY;
			} else {
				z += stepZ;
				nextZ += deltaZ;
			}
			boolean listener = x == b.x() && y == b.y() && z == b.z();
			if (!listener && w.type(x, y, z).is(BlockTrait.OCCLUDES_VIBRATIONS)) return true;
		}
		return false;
	}
}
