// Stand-in for the Paper API: the fluid at a block position.
package io.papermc.paper.block.fluid;

import org.bukkit.Fluid;

public interface FluidData {
    /** EMPTY where there is no fluid. */
    Fluid getFluidType();
}
