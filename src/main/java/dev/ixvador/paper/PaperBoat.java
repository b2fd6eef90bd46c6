package dev.ixvador.paper;

import dev.ixvador.platform.GameBoat;

import org.bukkit.entity.Boat;

/** A Bukkit {@link Boat} as a {@link GameBoat}. */
public final class PaperBoat extends PaperEntity implements GameBoat {

    PaperBoat(Boat boat) {
        super(boat);
    }

    @Override
    public Boat bukkit() {
        // The constructor takes only a Boat, so this cast holds.
        return (Boat) entity;
    }
}
