package dev.ixvador.platform;

/**
 * A dropped item stack.
 */
public interface GameItemEntity extends GameEntity {
    /**
     * The stack currently carried by this dropped item.
     */
    GameItem item();

    /** Replaces the dropped stack. */
    void setItem(GameItem item);

    /** Ticks until the item can be picked up. */
    int pickupDelay();
    /**
     * In ticks, matching pickupDelay().
     */
    void setPickupDelay(int ticks);

    /** Whether a mob can pick the dropped item up. */
    boolean canMobPickup();
}
