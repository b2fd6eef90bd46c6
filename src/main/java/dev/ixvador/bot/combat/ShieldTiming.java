package dev.ixvador.bot.combat;

final class ShieldTiming {

    /* Time the shield needs to go up before it blocks. */
    static final int BLOCK_DELAY_TICKS = 5;

    /* Tick stamps of the last raise and the end of the current disable window. */
    private long raisedAt;
    private long disabledUntil;

    /** Stamps the tick the shield was raised. */
    void raised(long now) {
        raisedAt = now;
    }

    /** True once the shield has been up long enough to block. */
    boolean blocks(long now) {
        return now - raisedAt >= BLOCK_DELAY_TICKS;
    }

    /** True while the shield is disabled. */
    boolean disabled(long now) {
        return now < disabledUntil;
    }

    /**
     * Extends the disable window to at least the given seconds from now; false if that rounds to
     * no ticks.
     */
    boolean disable(long now, double seconds) {
        // At 20 ticks per second, 0.3 s gives 6 ticks; anything under 0.025 s rounds to 0 and is
        // refused.
        long ticks = Math.round(seconds * 20.0);
        if (ticks <= 0) return false;
        // Max keeps a longer window already running from being cut short.
        disabledUntil = Math.max(disabledUntil, now + ticks);
        return true;
    }
}
