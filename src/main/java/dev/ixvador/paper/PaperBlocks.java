package dev.ixvador.paper;

import dev.ixvador.platform.BlockTrait;
import dev.ixvador.platform.BlockType;
import dev.ixvador.util.Face;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;

/**
 * Builds and caches a {@link BlockType} per Bukkit {@link Material}, with its
 * traits. The Bukkit {@code Material} ordinal doubles as the {@link BlockType} id.
 */
public final class PaperBlocks {

    /**
     * Indexed by Material ordinal. Slots for non-block and legacy materials stay null.
     */
    private static final BlockType[] TYPES;
    private static final Material[] MATERIALS;

    static {
        Material[] all = Material.values();
        // values() is in ordinal order, so MATERIALS[id] turns an ordinal back into its Material.
        MATERIALS = all;
        TYPES = new BlockType[all.length];
        for (Material m : all) {
            // Only current block materials get a BlockType, so ids never point at an item or
            // legacy material.
            if (!m.isBlock() || m.isLegacy()) {
                continue;
            }
            TYPES[m.ordinal()] = BlockType.register(
                    m.ordinal(), m.name(), m.getHardness(), m.getSlipperiness(), traits(m));
        }
    }

    private PaperBlocks() {}

    /** Force class-init so registration runs before anything reads a {@link BlockType}. */
    public static void init() {}

    /** The traits a {@link Material} carries, read from its static block data. */
    private static BlockTrait[] traits(Material m) {
        List<BlockTrait> out = new ArrayList<>();
        if (m.isAir()) {
            out.add(BlockTrait.AIR);
        }
        if (m.isSolid()) {
            out.add(BlockTrait.SOLID);
        }
        if (m.isOccluding()) {
            out.add(BlockTrait.OCCLUDING);
        }
        if (Tag.CLIMBABLE.isTagged(m)) {
            out.add(BlockTrait.CLIMBABLE);
        }
        if (Tag.LEAVES.isTagged(m)) {
            out.add(BlockTrait.LEAVES);
        }
        /*
         * createBlockData() may fail for some materials, so guard the whole
         * block-data probe.
         */
        try {
            BlockData d = m.createBlockData();
            if (d.isReplaceable()) {
                out.add(BlockTrait.REPLACEABLE);
            }
            if (d instanceof Waterlogged) {
                out.add(BlockTrait.WATERLOGGABLE);
            }
        } catch (RuntimeException ignored) {
            // No block data for this material, so no block-data traits.
        }
        if (Tag.DOORS.isTagged(m)) {
            out.add(BlockTrait.DOOR);
        }
        if (Tag.FENCE_GATES.isTagged(m)) {
            out.add(BlockTrait.FENCE_GATE);
        }
        if (Tag.TRAPDOORS.isTagged(m)) {
            out.add(BlockTrait.TRAPDOOR);
        }
        if (Tag.MINEABLE_PICKAXE.isTagged(m)) {
            out.add(BlockTrait.MINEABLE_PICKAXE);
        }
        if (Tag.MINEABLE_AXE.isTagged(m)) {
            out.add(BlockTrait.MINEABLE_AXE);
        }
        if (Tag.MINEABLE_SHOVEL.isTagged(m)) {
            out.add(BlockTrait.MINEABLE_SHOVEL);
        }
        if (Tag.MINEABLE_HOE.isTagged(m)) {
            out.add(BlockTrait.MINEABLE_HOE);
        }
        if (Tag.OCCLUDES_VIBRATION_SIGNALS.isTagged(m)) {
            out.add(BlockTrait.OCCLUDES_VIBRATIONS);
        }
        return out.toArray(BlockTrait[]::new);
    }

    /** The cached {@link BlockType} for a {@link Material}. */
    public static BlockType of(Material material) {
        // Gives null for a material skipped at registration, such as an item-only or legacy one.
        return TYPES[material.ordinal()];
    }

    /** The Bukkit {@link Material} behind a {@link BlockType}. */
    public static Material material(BlockType type) {
        // Holds only for types registered here, whose id is the Material ordinal.
        return MATERIALS[type.id()];
    }

    /** The Bukkit {@link BlockFace} for a gameplay {@link Face}. */
    public static BlockFace face(Face face) {
        // No default branch, so a new Face constant fails to compile until it gets a case.
        return switch (face) {
            case NORTH -> BlockFace.NORTH;
            case EAST -> BlockFace.EAST;
            case SOUTH -> BlockFace.SOUTH;
            case WEST -> BlockFace.WEST;
            case UP -> BlockFace.UP;
            case DOWN -> BlockFace.DOWN;
        };
    }

    /** The gameplay {@link Face} for a Bukkit {@link BlockFace}, or {@code null} otherwise. */
    public static Face face(BlockFace face) {
        // Faces outside the six axis directions give null, for example NORTH_EAST or SELF.
        return switch (face) {
            case NORTH -> Face.NORTH;
            case EAST -> Face.EAST;
            case SOUTH -> Face.SOUTH;
            case WEST -> Face.WEST;
            case UP -> Face.UP;
            case DOWN -> Face.DOWN;
            default -> null;
        };
    }
}
