package dev.ixvador.bot.ai;

import dev.ixvador.bot.Bot;
import dev.ixvador.manhunt.Ring;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.util.Vec3;

import java.util.UUID;

/**
 * What a bot does while waiting in the lobby — the party routine
 * ({@link BotAnimations}) drives the motion, and the behaviour releases
 * itself once its ring is gone.
 */
public final class IdleBehavior {

    private final Bot bot;

    private final UUID ringId;

    private final BotAnimations animations;

    private boolean active = true;

    public IdleBehavior(Bot bot, UUID ringId) {
        this.bot = bot;
        this.ringId = ringId;
        this.animations = new BotAnimations(bot, BotAnimations.Mood.PARTY);
    }

    public boolean isActive() { return active; }

    public UUID ringId() { return ringId; }

    /** Stands down and clears the back-pointer. Idempotent. */
    public void release() {
        // Sneaking is reset only on the first release, so repeated calls are harmless.
        if (active) {
            active = false;
            bot.setSneaking(false);
        }
        // Cleared only if this instance is still the bot's idle, so releasing a stale behaviour
        // leaves a newer one in place.
        if (bot.idle() == this) bot.setIdle(null);
    }

    /**
     * Animates while the ring {@code ringId} still exists, watching the
     * nearest player or the ring's centre. Returns {@code true} while still
     * active; {@code false} once released.
     */
    public boolean tick() {
        if (!active) return false;
        Ring ring = bot.manager().rings().ring(ringId);
        // The ring has gone. After the release, every later tick returns false at once.
        if (ring == null) {
            release();
            return false;
        }
        GamePlayer watched = BotAnimations.nearestPlayer(bot);
        // Without a nearby player, the ring's centre is watched at a fixed eye height of 1.6.
        Vec3 focus = watched != null ? watched.position() : ring.center();
        double eyeHeight = watched != null ? watched.eyeHeight() : 1.6;
        animations.tick(focus, eyeHeight);
        return true;
    }
}
