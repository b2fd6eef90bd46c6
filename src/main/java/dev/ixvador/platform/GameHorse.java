package dev.ixvador.platform;

/** A horse-like mount — tamed, domesticated and saddled, with a jump and the rear/eat controls. */
public interface GameHorse extends GameMob {
    /**
     * Separate from kind traits. Check this when only a true horse should qualify.
     */
    boolean isHorse();
    /** Whether the horse is an adult. */
    boolean isAdult();

    boolean isTamed();
    void setTamed(boolean tamed);
    /**
     * The current level. maxDomestication() gives the upper end for it and for setDomestication.
     */
    int domestication();
    /** The maximum domestication. */
    int maxDomestication();
    void setDomestication(int level);
    double jumpStrength();
    void setRearing(boolean rearing);
    void setEating(boolean eating);
    void setEatingGrass(boolean eatingGrass);
    /** The saddle item. */
    GameItem saddle();
    void setSaddle(GameItem saddle);
}
