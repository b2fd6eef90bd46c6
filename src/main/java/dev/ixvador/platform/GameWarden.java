package dev.ixvador.platform;

/** A warden. */
public interface GameWarden extends GameMob {
    /** Adds {@code amount} anger toward {@code target}. */
    void increaseAnger(GameEntity target, int amount);
}
