/*
 * Holds the runtime state of one ring: where it is, how long its countdown lasts, which bots it
 * holds, its exit detector, and its boss bar with the players currently shown it.
 */
package dev.ixvador.manhunt;

import dev.ixvador.util.Vec3;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

/** Estado runtime de um anel ativo. */
public final class Ring {

    enum Phase { WAITING, COUNTING }

    final UUID id;
    final UUID worldId;
    final Vec3 center;
    final double radius;
    final int seconds;

    final Set<UUID> bots = new LinkedHashSet<>();

    final RingExit exit;
    final BossBar bar = BossBar.bossBar(Component.empty(), 1.0f,
            BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
    final Set<UUID> viewers = new HashSet<>();

    Phase phase = Phase.WAITING;
    int ticksLeft;

    Ring(UUID id, UUID worldId, Vec3 center, double radius, int seconds, double leaveRadius) {
        this.id = id;
        this.worldId = worldId;
        this.center = center;
        this.radius = radius;
        this.seconds = seconds;
        this.exit = new RingExit(leaveRadius);
        // The countdown is kept in ticks at 20 per second, so 5 seconds gives 100.
        this.ticksLeft = seconds * 20;
    }

    public UUID id() { return id; }
    public UUID worldId() { return worldId; }
    public Vec3 center() { return center; }
    public boolean isCounting() { return phase == Phase.COUNTING; }
    /**
     * Rounds up to whole seconds: 21 ticks gives (21+19)/20 = 2, 20 gives 1, and 0 gives 0.
     */
    int secondsLeft() { return (ticksLeft + 19) / 20; }
}
