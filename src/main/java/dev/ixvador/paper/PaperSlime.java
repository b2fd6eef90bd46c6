/*
 * Adapts a Bukkit Slime to GameSlime, exposing its size on top of the mob behaviour.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.GameSlime;

import org.bukkit.entity.Slime;

/** @see PaperEntities */
public final class PaperSlime extends PaperMob implements GameSlime {
    PaperSlime(Slime slime) { super(slime); }

    @Override
    public Slime bukkit() { return (Slime) entity; }

    @Override
    public int size() { return bukkit().getSize(); }
}
