/*
 * Adapts a Bukkit Mob to GameMob by casting the wrapped entity and delegating targeting, awareness
 * and pathfinding.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GameMob;

import org.bukkit.entity.Mob;

/** @see PaperEntities */
public class PaperMob extends PaperLiving implements GameMob {
    PaperMob(Mob mob) { super(mob); }

    @Override
    public Mob bukkit() { return (Mob) entity; }

    @Override
    public GameLiving target() { return PaperEntities.of(bukkit().getTarget()); }

    @Override
    public void setTarget(GameLiving target) { bukkit().setTarget(PaperEntities.bukkit(target)); }

    @Override
    public boolean isAware() { return bukkit().isAware(); }

    @Override
    public void setAware(boolean aware) { bukkit().setAware(aware); }

    /**
     * Clears only the current path; the mob's AI may pick a new one afterwards.
     */
    @Override
    public void stopPathfinding() { bukkit().getPathfinder().stopPathfinding(); }
}
