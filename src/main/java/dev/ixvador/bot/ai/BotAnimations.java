package dev.ixvador.bot.ai;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotManager;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.util.Vec3;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Party and gloom idle routines, and the watch-the-nearest helper — shared
 * by the lobby waiting state ({@link IdleBehavior}) and the end-of-match
 * scene ({@link EndBehavior}).
 *
 * A fresh behaviour of the mood is picked at random every ~60–100 ticks.
 */
public final class BotAnimations {

    /** Radius, in blocks, within which a player is watched. */
    static final double WATCH_RANGE = 32.0;

    /**
     * count is how many behaviour numbers pickBehavior draws from. PARTY's 6 reaches case 5, which
     * is the default branch. GLOOM's 4 reaches case 3, which is gloom's default.
     */
    public enum Mood {
        /** Chaotic — spins, dances, spam-jumps. */
        PARTY(6),
        /** Sombre — head down, looking around. */
        GLOOM(4);

        private final int count;

        Mood(int count) { this.count = count; }
    }

    private final Bot bot;

    private final Mood mood;

    private int behaviorType;

    private int behaviorTimer;

    private int behaviorLength;

    private int internalTick;

    public BotAnimations(Bot bot, Mood mood) {
        this.bot = bot;
        this.mood = mood;
        // Picked up front so the first tick already has a behaviour and a length.
        pickBehavior();
    }

    /**
     * One animation tick. {@code focus} and {@code eyeHeight} describe the
     * thing to watch when the routine does no gaze of its own — callers
     * resolve it with {@link #nearestPlayer} or supply a fixed point.
     */
    public void tick(Vec3 focus, double eyeHeight) {
        internalTick++;
        behaviorTimer++;

        // A behaviour lasts behaviorLength + 1 ticks. Sneaking is cleared on each switch because
        // several routines leave it on.
        if (behaviorTimer > behaviorLength) {
            behaviorTimer = 0;
            // Resetting internalTick replays each routine's schedule, such as the jump at tick 1
            // and the crouch at tick 2.
            internalTick = 0;
            pickBehavior();
            bot.setSneaking(false);
        }

        // focus is at foot level. The eye height is added so gazes land on the eyes.
        Vec3 focusEyes = focus.add(0, eyeHeight, 0);
        if (mood == Mood.PARTY) party(focus, focusEyes);
        else gloom(focusEyes);
    }

    private void pickBehavior() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        behaviorType = r.nextInt(mood.count);
        // Lengths run from 60 to 99 ticks.
        behaviorLength = 60 + r.nextInt(40);
    }

    private void party(Vec3 focus, Vec3 focusEyes) {
        switch (behaviorType) {
            case 0 -> { // Spin in place with a jump and a crouch
                if (internalTick == 1 && bot.onGround()) bot.motor().jump();
                if (internalTick == 2) bot.setSneaking(true);
                if (internalTick == 6) bot.setSneaking(false);
                bot.motor().stopWalk();
                bot.addYaw(5);
            }
            case 1 -> { // Look at a nearby teammate and swing
                Bot buddy = nearestTeammate(bot);
                if (buddy != null) bot.lookAt(buddy.eyePos());
                bot.motor().stopWalk();
                if (internalTick % 10 == 0) {
                    bot.setPitchNow(-90);
                    bot.swing();
                }
            }
            case 2 -> { // Shuffle near the focus
                bot.setSneaking(true);
                bot.lookAt(focusEyes);
                Vec3 dir = focus.subtract(bot.pos()).normalize();
                // Direction flips every 20 ticks: toward the focus for ticks 0–19, away for 20–39.
                bot.motor().walk(dir.scale((internalTick / 20) % 2 == 0 ? 0.3 : -0.3));
            }
            case 3 -> { // Sneak-spin
                bot.setSneaking(true);
                bot.addYaw(8);
                bot.motor().stopWalk();
            }
            case 4 -> { // Chaos — jump + swing
                if (bot.onGround() && internalTick % 15 == 0) bot.motor().jump();
                bot.motor().stopWalk();
                bot.setPitchNow(-90);
                if (internalTick % 5 == 0) bot.swing();
            }
            default -> { // Idle — watch the focus
                bot.setSneaking(false);
                bot.lookAt(focusEyes);
                bot.motor().stopWalk();
            }
        }
    }

    private void gloom(Vec3 focusEyes) {
        bot.motor().stopWalk();
        switch (behaviorType) {
            case 0 -> { bot.setSneaking(false); bot.setPitchNow(75); }
            // Yaw swings the other way every 6 ticks.
            case 1 -> { bot.setPitchNow(35); bot.addYaw(internalTick / 6 % 2 == 0 ? 6 : -6); }
            case 2 -> { bot.setPitchNow(60); bot.setSneaking((internalTick / 20) % 2 == 0); }
            default -> {
                // Watches the focus for the first 30 ticks, then stares down.
                if (internalTick < 30) bot.lookAt(focusEyes); else bot.setPitchNow(70);
            }
        }
    }

    /** Nearest active player on the bot's world within watch range, or {@code null}. */
    static GamePlayer nearestPlayer(Bot bot) {
        // Squared distances are compared, so the start value is 32² = 1024. Only players strictly
        // inside that range are taken.
        GamePlayer best = null; double bestDist = WATCH_RANGE * WATCH_RANGE;
        Vec3 p = bot.pos();
        for (GamePlayer pl : bot.world().players()) {
            if (!BotManager.isActivePlayer(pl)) continue;
            double d = p.distanceToSqr(pl.position());
            if (d < bestDist) { bestDist = d; best = pl; }
        }
        return best;
    }

    /** First other live bot on the same world within ten blocks, or {@code null}. */
    private static Bot nearestTeammate(Bot bot) {
        for (Bot other : bot.manager().aliveBots()) {
            if (other == bot || other.world() != bot.world()) continue;
            // 100 is ten blocks squared. The first match in aliveBots order wins, not the nearest.
            if (other.pos().distanceToSqr(bot.pos()) < 100) return other;
        }
        return null;
    }
}
