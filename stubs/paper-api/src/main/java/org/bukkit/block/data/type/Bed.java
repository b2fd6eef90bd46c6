// Stand-in for the Paper API: one half of a bed.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Bed extends Directional {
    Part getPart();
    void setPart(Part part);

    enum Part { HEAD, FOOT }
}
