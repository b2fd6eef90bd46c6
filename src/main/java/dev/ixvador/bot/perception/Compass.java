package dev.ixvador.bot.perception;

import dev.ixvador.platform.GamePlayer;
import dev.ixvador.util.Vec3;

import java.util.UUID;

/**
 * The compass needle's logic, kept apart from {@link Perception}.
 *
 * <p>In the player's own world the compass points at the player; in another world
 * it points at the portal the player left that world through, if known.
 */
public final class Compass {

	private Compass() {
	}

	/**
	 * Where the compass needle is pointing to, or {@code null} for nowhere - when the
	 * player is in another world and did not leave this one through a known portal.
	 * Delegates to {@link #pointsAt(UUID, UUID, UUID, Vec3, PlayerTravel)}.
	 */
	public static Vec3 pointsAt(UUID world, GamePlayer target, PlayerTravel travel) {
		return pointsAt(world, target.uuid(), target.world().id(), target.position(), travel);
	}

	public static Vec3 pointsAt(UUID world, UUID player, UUID playerWorld, Vec3 playerPos, PlayerTravel travel) {
		// In the player's own world the needle follows the live position, not any recorded
		// departure.
		if (playerWorld.equals(world)) return playerPos;
		PlayerTravel.Departure d = travel.departureFrom(player, world);
		// A departure made without a portal gives no point, so the needle points nowhere, the same
		// as having no departure at all.
		return d != null && d.viaPortal() ? Vec3.bottomCenter(d.portal()) : null;
	}

	/** Horizontal unit vector from {@code from} to {@code to}, or zero when they (nearly) coincide horizontally. */
	public static Vec3 bearing(Vec3 from, Vec3 to) {
		Vec3 h = to.subtract(from).horizontal();
		// 0.0625 is 0.25 squared, so within a quarter block horizontally the bearing is ZERO,
		// which CompassFlip reads as standing on the target.
		return h.lengthSqr() < 0.0625 ? Vec3.ZERO : h.normalize();
	}

	/** Angle between two vectors, degrees. */
	public static double angle(Vec3 a, Vec3 b) {
		// The 1e-9 floor keeps a zero vector from dividing by zero. The clamp keeps rounding just
		// past ±1 from turning acos into NaN.
		double dot = a.dot(b) / Math.max(1.0E-9, a.length() * b.length());
		return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
	}
}
