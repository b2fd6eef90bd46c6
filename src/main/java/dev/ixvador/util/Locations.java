package dev.ixvador.util;

import dev.ixvador.paper.PaperWorld;
import dev.ixvador.platform.Place;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;

/** Conversions between Bukkit positions and the platform's. */
public final class Locations {

    private Locations() {}

    /** A Bukkit {@link Location} as a {@link Place}; a location without a world gives a place without one. */
    public static Place place(Location loc) {
        return new Place(PaperWorld.of(loc.getWorld()), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    /** The block's coordinates as a {@link Pos}. */
    public static Pos pos(Block block) {
        return new Pos(block.getX(), block.getY(), block.getZ());
    }

    public static BoundingBox boundingBox(Box box) {
        return new BoundingBox(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
    }
}
