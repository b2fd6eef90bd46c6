package dev.ixvador.bot.perception;

/**
 * The perception tuning values, in one place.
 */
public final class PerceptionTuning {

	private PerceptionTuning() {
	}

	// --- detection ranges & geometry ---

	public static final double BODY_RANGE = 128.0D;

	public static final double NAMETAG_RANGE = 64.0D;

	public static final double PARTICLE_RANGE = 32.0D;

	/** Half-angle of the horizontal view, degrees. */
	public static final double VIEW_HALF_WIDTH = 50.0D;

	/** Half-angle of the vertical view, degrees. */
	public static final double VIEW_HALF_HEIGHT = 35.0D;

	public static final double VIEW_ANY_SIDE = 2.0D;

	// --- precision ---

	public static final double NAMETAG_DEPTH_ERROR = 0.15D;

	public static final double NAMETAG_SIDE_ERROR = 1.0D;

	public static final double PARTICLE_ERROR = 1.0D;

	public static final double SOUND_ERROR = 4.0D;

	// --- hearing ---

	/** Hear a sound within this many blocks. */
	public static final double SOUND_RANGE = 8.0D;

	/** Hear a sprinting player's sound within this many blocks. */
	public static final double SOUND_RANGE_SPRINTING = 16.0D;

	/** Reveal a player via sound at most once per this many ticks. */
	public static final int SOUND_INTERVAL_TICKS = 5;

	// --- intel decay & throttles ---

	/** Look for players once per this many ticks. */
	public static final int LOOK_INTERVAL_TICKS = 5;

	/** Up to this age a body sighting of the target counts as visible. */
	public static final int VISIBLE_TICKS = 6;

	public static final int PRECISION_WINDOW_TICKS = 5;

	/** Up to this age a sighting is approximate; older ones are last known positions. */
	public static final int APPROX_TICKS = 40;

	/** Sightings older than this are not used. */
	public static final int MEMORY_TICKS = 900;

	/**
	 * 6000 ticks is five minutes.
	 */
	public static final int ANCHOR_MEMORY_TICKS = 6000;

	// --- clues ---

	/** Within this horizontal range of a clue's position, it was reached. */
	public static final double CLUE_REACHED = 3.0D;

	// --- compass ---

	public static final double COMPASS_STEP = 24.0D;

	public static final double COMPASS_REPLAN_DEGREES = 10.0D;

	public static final double COMPASS_REPLAN_DISTANCE = 8.0D;

	// --- compass flip ---

	/** Minimum angle between the bearings before and after passing over the target. */
	public static final double FLIP_DEGREES = 120.0D;

	/** Maximum horizontal travel between the two readings of a flip. */
	public static final double FLIP_MAX_TRAVEL = 8.0D;

	/** Minimum horizontal travel between the two readings of a flip. */
	public static final double FLIP_MIN_TRAVEL = 1.5D;

	/** Compass readings are taken at most once per this many ticks. */
	public static final int FLIP_SAMPLE_TICKS = 10;

	/** Readings and flip markers farther than this horizontally are dropped. */
	public static final double FLIP_FORGET_DISTANCE = 16.0D;

	// --- tower (column) detection ---

	public static final int TOWER_MIN_BLOCKS = 10;

	public static final double TOWER_SIGHT = 160.0D;

	public static final double TOWER_BEARING_DEGREES = 20.0D;

	/** Recheck for a tower once a second. */
	public static final int TOWER_INTERVAL_TICKS = 20;

	// --- portal knowledge ---

	/** A departure portal within this distance is discovered with a clear line of sight. */
	public static final double PORTAL_DISCOVERY = 12.0D;

	/** A departure portal within this distance is noticed even without a clear line of sight. */
	public static final double PORTAL_NOTICE = 3.5D;

	/** Vanilla dwell time until the player takes a Nether portal. */
	public static final int NETHER_PORTAL_TICKS = 80;

}
