package dev.ixvador.bot.ai;

import dev.ixvador.bot.Bot;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.util.Vec3;

/**
 * Whatever a bot does once the match is over — the party routine if the
 * bots won, the gloom routine otherwise ({@link BotAnimations}), watching
 * the nearest player or a point ahead of the bot.
 */
public final class EndBehavior {

    private final Bot bot;

    private final BotAnimations animations;

    public EndBehavior(Bot bot, boolean botsWon) {
        this.bot = bot;
        this.animations = new BotAnimations(bot, botsWon
                ? BotAnimations.Mood.PARTY : BotAnimations.Mood.GLOOM);
    }

    /** One animation tick. */
    public void tick() {
        // With no player in range, the bot watches a point ahead of itself instead.
        GamePlayer watched = BotAnimations.nearestPlayer(bot);
        Vec3 focus;
        double eyeHeight;
        if (watched != null) {
            focus = watched.position();
            eyeHeight = watched.eyeHeight();
        } else {
            double yaw = Math.toRadians(bot.yaw());
            // The point lies three blocks along the bot's facing. Yaw 0 gives (0, 0, +3), and yaw
            // 90 gives (−3, 0, 0).
            focus = bot.pos().add(-Math.sin(yaw) * 3.0, 0, Math.cos(yaw) * 3.0);
            eyeHeight = 1.6;
        }
        animations.tick(focus, eyeHeight);
    }
}
