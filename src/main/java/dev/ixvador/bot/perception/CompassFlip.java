package dev.ixvador.bot.perception;

import dev.ixvador.util.Vec3;

import java.util.ArrayDeque;

/**
 * Detects that the observer walked over the compass target: the bearing flips to
 * the opposite side along the way travelled. Fed the observer's position and
 * bearing; reports where the target was passed.
 */
public final class CompassFlip {

	private record Reading(Vec3 pos, Vec3 bearing, long tick) {
	}

	private static final int MAX_READINGS = 8;

	/**
	 * Oldest reading first. Every entry is at least FLIP_SAMPLE_TICKS newer than the one before
	 * it.
	 */
	private final ArrayDeque<Reading> readings = new ArrayDeque<>();

	/**
	 * Records the observer's position and bearing, at most once per
	 * {@link PerceptionTuning#FLIP_SAMPLE_TICKS} ticks. Returns the observer's position
	 * when the bearing is zero (standing on the target), the midpoint between an
	 * earlier reading and now when the bearing flipped between them, otherwise
	 * {@code null}.
	 */
	public Vec3 read(Vec3 pos, Vec3 bearing, long now) {
		// With no needle direction the old readings no longer describe a comparable bearing, so
		// they are dropped.
		if (bearing == null) {
			readings.clear();
			return null;
		}
		if (bearing.equals(Vec3.ZERO)) {
			readings.clear();
			return pos;
		}
		Reading lastReading = readings.peekLast();
		// Too soon after the last reading: this one is neither recorded nor checked against the
		// others.
		if (lastReading != null && now - lastReading.tick < PerceptionTuning.FLIP_SAMPLE_TICKS) {
			return null;
		}
		Vec3 passed = null;
		// The scan runs oldest first, so the earliest reading that fits gives the midpoint.
		for (Reading r : readings) {
			if (passedOver(r, pos, bearing)) {
				passed = r.pos.add(pos).scale(0.5);
				break;
			}
		}
		if (passed != null) {
			// Cleared after a hit so the same crossing is not reported again at the next sample.
			readings.clear();
			return passed;
		}
		readings.addLast(new Reading(pos, bearing, now));
		// The newest reading is at distance zero from pos, so trimming never empties the deque and
		// peekFirst stays non-null.
		while (readings.size() > MAX_READINGS || readings.peekFirst().pos.horizontalDistance(pos) > PerceptionTuning.FLIP_FORGET_DISTANCE) {
			readings.removeFirst();
		}
		return null;
	}

	/** The earlier bearing pointed ahead along the travel, the current one points back, and they differ enough. */
	private static boolean passedOver(Reading r, Vec3 pos, Vec3 bearing) {
		Vec3 travel = pos.subtract(r.pos).horizontal();
		double t = travel.length();
		if (t < PerceptionTuning.FLIP_MIN_TRAVEL || t > PerceptionTuning.FLIP_MAX_TRAVEL) return false;
		Vec3 dir = travel.scale(1.0 / t);
		// A dot product of ±0.5 means within 60° of the travel axis. The angle check also rejects
		// sideways passes: ahead at 60° off and behind at 60° off on the same side are only 60°
		// apart.
		return r.bearing.dot(dir) >= 0.5 && bearing.dot(dir) <= -0.5
				&& Compass.angle(r.bearing, bearing) >= PerceptionTuning.FLIP_DEGREES;
	}

	public void clear() {
		readings.clear();
	}
}
