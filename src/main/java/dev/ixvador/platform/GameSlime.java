package dev.ixvador.platform;

/** A slime. */
public interface GameSlime extends GameMob {
    /** The slime's size. */
    int size();
}
