package dev.ixvador.platform;

/** A launched projectile that knows its shooter. */
public interface GameProjectile extends GameEntity {
    /** Sets the projectile's shooter. */
    void setShooter(GameLiving shooter);
    /** The projectile's shooter. */
    GameEntity shooter();
}
