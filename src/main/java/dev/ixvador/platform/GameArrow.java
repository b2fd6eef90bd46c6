package dev.ixvador.platform;

/** An arrow whose pickup mode, critical flag and item can be set. */
public interface GameArrow extends GameProjectile {
    /**
     * The shooter comes from GameProjectile.setShooter, not from this interface.
     */
    void setPickup(Pickup pickup);
    void setCritical(boolean critical);
    /** Sets the arrow's item. */
    void setItem(GameItem item);
}
