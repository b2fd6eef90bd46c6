package dev.ixvador.bot.perception;

import dev.ixvador.util.Vec3;

/**
 * What a bot knows about its target: how current the information is, the
 * position (if any), its age in ticks, and the sighting it came from.
 */
public record Knowledge(Knowledge.State state, Vec3 pos, long age, Sighting sighting) {

	/**
	 * Listed from most to least current knowledge.
	 */
	public enum State {
		/** Seen in detail - the target's exact position (a fresh body sighting). */
		VISIBLE,
		/** A recent sighting - approximate position. */
		APPROX,
		/** An older sighting - last known position. */
		LAST,
		/** No position of the target itself, but the compass gives a direction. */
		COMPASS,
		/** No usable knowledge. */
		NONE
	}

	/**
	 * Shared instances with no position and no sighting. Age 0 here carries no meaning.
	 */
	public static final Knowledge NOTHING = new Knowledge(State.NONE, null, 0, null);
	public static final Knowledge COMPASS_ONLY = new Knowledge(State.COMPASS, null, 0, null);

	public boolean visible() {
		return state == State.VISIBLE;
	}

	public boolean knowsPosition() {
		// False for COMPASS and NONE: a compass direction is not a position.
		return pos != null;
	}
}
