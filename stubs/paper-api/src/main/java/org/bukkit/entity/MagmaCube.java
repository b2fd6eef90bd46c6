// Stand-in for the Paper API: a magma cube.
package org.bukkit.entity;

public interface MagmaCube extends Slime {
}
