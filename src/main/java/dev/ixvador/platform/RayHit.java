package dev.ixvador.platform;

import dev.ixvador.util.Face;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;

/**
 * A block a ray struck: the block position, the face hit and the strike point.
 */
public record RayHit(Pos block, Face face, Vec3 point) {
}
