package dev.ixvador.platform;

/** A non-player living entity with a target and pathfinding. */
public interface GameMob extends GameLiving {
    /** The mob's current target, or {@code null} for none. */
    GameLiving target();
    /** Sets the mob's target. */
    void setTarget(GameLiving target);
    /**
     * Pairs with setAware. The aware state is read and written through these two methods only.
     */
    boolean isAware();

    /** Sets whether the mob is aware. */
    void setAware(boolean aware);

    /** Stops the mob's pathfinding. */
    void stopPathfinding();
}
