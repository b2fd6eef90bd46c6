package dev.ixvador.util;

/**
 * Projectile ballistics: a Minecraft-faithful trajectory model plus aiming helpers.
 *
 * <ul>
 *   <li>{@link #solve}: a discrete simulation of the Minecraft physics step
 *       (velocity multiplied by a drag factor, then reduced by gravity, each tick) scanned
 *       over launch angles, so the projectile lands <em>on</em> the target.</li>
 *   <li>{@link #aim} / {@link #shot}: lead a moving target, using {@link #solve} for shots with
 *       gravity and a straight line for shots without.</li>
 * </ul>
 */
public final class Ballistics {
    private Ballistics() {
    }

    /** Result of a launch-angle solve. */
    public record Solution(double angle, double ticks, boolean reachable) {
    }

    /** Simulates a projectile's height at horizontal distance {@code horizontal}, minus {@code dy}. */
    static double heightError(final double angle, final double horizontal, final double dy,
                              final double speed, final double gravity, final double drag) {
        // Each tick moves by the velocity first, then applies drag, then subtracts gravity. Keep
        // this order when changing the loop.
        double vx = Math.cos(angle) * speed;
        double vy = Math.sin(angle) * speed;
        double x = 0.0;
        double y = 0.0;
        for (int t = 0; t < MAX_TICKS; t++) {
            final double nx = x + vx;
            final double ny = y + vy;
            if (nx >= horizontal) {
                // Linear-interpolate the exact crossing so the curve is continuous in the angle.
                final double f = (horizontal - x) / (nx - x);
                return (y + (ny - y) * f) - dy;
            }
            x = nx;
            y = ny;
            vx *= drag;
            vy = vy * drag - gravity;
            // Gives up once vx has decayed to almost nothing or the shot is 256 blocks below the
            // target.
            if (vx < 1.0E-4 || y < dy - 256.0) {
                break; // the shot would never reach the horizontal distance
            }
        }
        // Never non-negative, so solve reads it as falling short and never takes it as the best
        // miss over a finite one.
        return Double.NEGATIVE_INFINITY;
    }

    /** Ticks of flight until {@code horizontal} blocks travelled along a drag-decayed horizontal velocity. */
    static double flightTicks(final double angle, final double horizontal, final double speed, final double drag) {
        final double vx = Math.cos(angle) * speed;
        if (vx <= 1.0E-6) {
            return MAX_TICKS;
        }
        if (drag == 1.0) {
            // Without drag the horizontal velocity stays constant.
            return horizontal / vx;
        }
        // The sum of vx·drag^k over n ticks reaches h when drag^n = 1 − h(1−drag)/vx; e.g. vx 3,
        // drag 0.99, h 30 gives ratio 0.9 and n ≈ 10.48.
        final double ratio = 1.0 - horizontal * (1.0 - drag) / vx;
        if (ratio <= 0.0) {
            // ratio ≤ 0 means h is at least vx/(1−drag), a distance never reached (300 blocks for
            // vx 3 and drag 0.99).
            return MAX_TICKS;
        }
        return Math.log(ratio) / Math.log(drag);
    }

    /**
     * The aim plus its costing, in one bundle: the launch velocity the projectile needs, the
     * flight time estimated for that velocity, and whether the target is reachable in the first
     * place.
     */
    public record Shot(Vec3 velocity, double ticks, boolean reachable) {
    }

    /** Arrow gravity per tick. */
    public static final double ARROW_GRAVITY = 0.05;
    /** Per-tick drag factor for arrows. */
    public static final double ARROW_DRAG = 0.99;
    private static final int MAX_TICKS = 200;
    private static final double MIN_ANGLE = Math.toRadians(-85.0);
    private static final double MAX_ANGLE = Math.toRadians(80.0);
    private static final double SCAN_STEP = Math.toRadians(1.0);

    /**
     * Solves the launch angle that lands a projectile on target.
     *
     * @param horizontal horizontal distance to the target
     * @param dy         target height minus launch height
     * @param speed      launch speed in blocks per tick
     * @param gravity    gravity acceleration (blocks/tick²)
     * @param drag       per-tick speed multiplier
     * @return launch angle in radians (0 is horizontal, positive is up) plus estimated
     *         flight ticks; {@code reachable} is false when the target is out of range
     */
    public static Solution solve(final double horizontal, final double dy, final double speed,
                                  final double gravity, final double drag) {
        if (horizontal < 0.001) {
            // Target almost straight above or below: the steepest scanned angle, with ticks as
            // plain distance over speed.
            return new Solution(dy >= 0.0 ? MAX_ANGLE : MIN_ANGLE, Math.abs(dy) / speed, true);
        }

        double bestAngle = 0.0;
        double bestErr = Double.NEGATIVE_INFINITY;
        double prevAngle = Double.NaN;
        // The scan runs from low to high angles in 1° steps, so the first angle that reaches the
        // target is the flattest one, not the lob.
        for (double a = MIN_ANGLE; a <= MAX_ANGLE; a += SCAN_STEP) {
            final double err = heightError(a, horizontal, dy, speed, gravity, drag);
            if (err >= 0.0) {
                // First sign change: refine this angle by bisection.
                if (Double.isNaN(prevAngle)) {
                    // The lowest angle already reaches the target, so there is no earlier sample
                    // to bisect against.
                    return new Solution(a, flightTicks(a, horizontal, speed, drag), true);
                }
                double lo = prevAngle;
                double hi = a;
                // 24 halvings shrink the 1° bracket to about 6e-8°; returning hi keeps the side
                // whose error is ≥ 0, so the result never falls short.
                for (int i = 0; i < 24; i++) {
                    final double mid = (lo + hi) * 0.5;
                    if (heightError(mid, horizontal, dy, speed, gravity, drag) >= 0.0) {
                        hi = mid;
                    } else {
                        lo = mid;
                    }
                }
                return new Solution(hi, flightTicks(hi, horizontal, speed, drag), true);
            }
            // Tracks the closest miss from below; if every sample is negative infinity, the angle
            // stays 0 (horizontal).
            if (err > bestErr) {
                bestErr = err;
                bestAngle = a;
            }
            prevAngle = a;
        }
        // Out of range: shoot at the closest miss.
        return new Solution(bestAngle, flightTicks(bestAngle, horizontal, speed, drag), false);
    }

    /**
     * The drawn-bow launch speed: the bow reaches full power after 20 ticks of drawing.
     */
    public static double bowSpeed(final int drawTicks) {
        final double f = drawTicks / 20.0;
        // The speed factor is capped at 1. Example: 10 ticks gives f = 0.5, (0.25 + 1) / 3 ≈
        // 0.417, times 3 ≈ 1.25; 20 or more ticks gives 3.0.
        return Math.min(1.0, (f * f + f * 2.0) / 3.0) * 3.0;
    }

    /**
     * Launch velocity that strikes a moving target: iteratively solve, lead the target by its
     * velocity for the predicted flight time, and solve again.
     *
     * @param from        projectile origin
     * @param target      predicted impact point of the target
     * @param targetVelocity target velocity in blocks per tick (may be {@code null})
     * @param speed       launch speed in blocks per tick
     * @param gravity     projectile gravity (0 for a straight shot)
     * @param drag        per-tick speed multiplier
     */
    public static Vec3 aim(final Vec3 from, final Vec3 target, final Vec3 targetVelocity,
                           final double speed, final double gravity, final double drag) {
        return shot(from, target, targetVelocity, speed, gravity, drag).velocity();
    }

    /**
     * Like {@link #aim} but reports the solution's flight time and reachability as well.
     * Straight shots ({@code gravity <= 0}) get their time of flight from the direct distance.
     */
    public static Shot shot(final Vec3 from, final Vec3 target, final Vec3 targetVelocity,
                            final double speed, final double gravity, final double drag) {
        Vec3 aimPoint = target;
        Solution sol = null;
        // Up to three rounds: solve, move the aim point by the flight time, then solve again.
        for (int i = 0; i < 3; i++) {
            final Vec3 d = aimPoint.subtract(from);
            final double horizontal = d.horizontalLength();
            if (gravity <= 0.0) {
                final double ticks = d.length() / speed;
                sol = new Solution(Math.atan2(d.y(), horizontal), ticks, true);
            } else {
                sol = solve(horizontal, d.y(), speed, gravity, drag);
            }
            // Null or almost zero target velocity needs no lead, so a single solve is enough.
            if (targetVelocity == null || targetVelocity.lengthSqr() < 1.0E-6) {
                break;
            }
            // Lead is capped at 60 ticks; an unreachable solve can report up to 200.
            final double t = Math.min(sol.ticks(), 60.0);
            // Built from target each round, so the lead is replaced each time, not added up.
            aimPoint = target.add(targetVelocity.scale(t));
        }

        final Vec3 d = aimPoint.subtract(from);
        final Vec3 flat = d.horizontal().normalize();
        // No horizontal offset: fire straight up or down. If from equals the aim point, signum(0)
        // gives a zero velocity.
        if (flat.lengthSqr() < 1.0E-6) {
            return new Shot(new Vec3(0.0, Math.signum(d.y()) * speed, 0.0), sol.ticks(), sol.reachable());
        }
        final double c = Math.cos(sol.angle());
        final double s = Math.sin(sol.angle());
        // cos goes on the flat unit direction and sin on y, so the velocity's length is exactly
        // speed.
        return new Shot(new Vec3(flat.x() * c * speed, s * speed, flat.z() * c * speed), sol.ticks(),
                sol.reachable());
    }

    /** Straight-shot flight time to a (lead-predicted) moving target. */
    public static double straightTicks(final Vec3 from, final Vec3 target, final Vec3 targetVelocity,
                                       final double speed) {
        Vec3 aimPoint = target;
        for (int i = 0; i < 3; i++) {
            if (targetVelocity == null || targetVelocity.lengthSqr() < 1.0E-6) {
                break;
            }
            // Straight lead uses plain distance over speed, with no drag.
            final double t = Math.min(aimPoint.subtract(from).length() / speed, 60.0);
            aimPoint = target.add(targetVelocity.scale(t));
        }
        return aimPoint.subtract(from).length() / speed;
    }

    /** Arrow launch velocity at the given launch speed. */
    public static Vec3 aimArrow(final Vec3 from, final Vec3 target, final Vec3 targetVelocity,
                                final double speed) {
        return aim(from, target, targetVelocity, speed, ARROW_GRAVITY, ARROW_DRAG);
    }

    /** Arrow shot including flight time. */
    public static Shot shotArrow(final Vec3 from, final Vec3 target, final Vec3 targetVelocity,
                                 final double speed) {
        return shot(from, target, targetVelocity, speed, ARROW_GRAVITY, ARROW_DRAG);
    }
}
