// Stand-in for the Paper API: the fluid states.
package org.bukkit;

public enum Fluid { EMPTY, WATER, FLOWING_WATER, LAVA, FLOWING_LAVA }
