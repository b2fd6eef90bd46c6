/*
 * Adapts a Bukkit Warden to GameWarden, converting anger targets to Bukkit entities.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameWarden;

import org.bukkit.entity.Warden;

/** @see PaperEntities */
public final class PaperWarden extends PaperMob implements GameWarden {
    PaperWarden(Warden warden) { super(warden); }

    @Override
    public Warden bukkit() { return (Warden) entity; }

    @Override
    public void increaseAnger(GameEntity target, int amount) {
        bukkit().increaseAnger(PaperEntities.bukkit(target), amount);
    }
}
