/*
 * Adapts a Bukkit Projectile to GameProjectile, converting the shooter between platform and Bukkit
 * types.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GameProjectile;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;

/** @see PaperEntities */
public class PaperProjectile extends PaperEntity implements GameProjectile {
    PaperProjectile(Projectile projectile) { super(projectile); }

    @Override
    public Projectile bukkit() { return (Projectile) entity; }

    @Override
    public void setShooter(GameLiving shooter) { bukkit().setShooter(PaperEntities.bukkit(shooter)); }

    /**
     * A shooter that is not an entity, such as a block source, is reported as null.
     */
    @Override
    public GameEntity shooter() { return bukkit().getShooter() instanceof Entity e ? PaperEntities.of(e) : null; }
}
