// Stand-in for the Paper API: a position without a world.
package io.papermc.paper.math;

import org.bukkit.Location;
import org.bukkit.World;

public interface Position {
    double x();
    double y();
    double z();

    default Location toLocation(World world) { return new Location(world, x(), y(), z()); }

    static FinePosition fine(double x, double y, double z) {
        record Fine(double x, double y, double z) implements FinePosition {}
        return new Fine(x, y, z);
    }
}
