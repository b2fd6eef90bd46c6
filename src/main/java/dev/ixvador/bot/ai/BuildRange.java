package dev.ixvador.bot.ai;

import java.util.UUID;

/**
 * The block-reach rule, written once.
 *
 * A bot may build toward its target while within {@link #START} blocks of
 * it horizontally. Once a block has been laid toward a target, the grant
 * survives the target walking out of reach for {@link #KEEP_TICKS} ticks.
 */
final class BuildRange {

    /** The horizontal distance, in blocks, up to which building is allowed. */
    static final double START = 3.0;

    /** How long a grant survives without re-proof, in ticks. */
    static final int KEEP_TICKS = 300;

    private UUID target;

    private long lastBlockTick;

    /** Records a block laid toward this target. */
    void placed(UUID target, long now) {
        this.target = target;
        lastBlockTick = now;
    }

    /**
     * May a block be laid on this target now? A grant survives the target
     * walking out of reach for {@link #KEEP_TICKS}; a grant for another
     * target is dropped.
     */
    boolean allows(UUID target, double horizontal, long now) {
        // Asking about a different target drops the old grant. Going back to the old target then
        // needs range or a new placement.
        if (this.target != null && !this.target.equals(target)) this.target = null;
        // Within START blocks a block is always allowed, grant or not.
        return horizontal <= START || keeps(target, now);
    }

    /** Is the grant for this target still alive, without re-testing range? */
    boolean keeps(UUID target, long now) {
        // A block placed at tick 1000 keeps the grant through tick 1300 inclusive.
        return target != null && target.equals(this.target) && now - lastBlockTick <= KEEP_TICKS;
    }

    /** Forgets the grant. */
    void clear() {
        // lastBlockTick is left as it is. keeps fails anyway once target is null.
        target = null;
    }
}
