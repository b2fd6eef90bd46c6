// Stand-in for the Paper API: the BlockData kinds Material.createBlockData() returns (not public API).
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.inventory.ItemStack;

/** Holds every state field; each subclass exposes the ones of its interfaces. */
class BlockDataImpl implements BlockData {
    /** Mining speed of each tool tier, in Material.TIERS order. */
    private static final float[] SPEEDS = {2, 4, 6, 12, 8, 9};

    private final Material material;
    private BlockFace facing = BlockFace.NORTH;
    private Axis axis = Axis.Y;
    private Bed.Part part = Bed.Part.FOOT;
    private boolean open, persistent;

    BlockDataImpl(Material material) { this.material = material; }

    /**
     * Any material not matched here, such as stairs or chests, gets plain data with no state
     * interfaces, whereas Paper gives each block its own BlockData type.
     */
    static BlockData create(Material m) {
        String n = m.name();
        if (m == Material.WATER || m == Material.LAVA) return new LevelledData(m);
        if (n.endsWith("_LEAVES")) return new LeavesData(m);
        if (n.endsWith("_BED")) return new BedData(m);
        if (n.endsWith("_TRAPDOOR")) return new TrapdoorData(m);
        if (n.endsWith("_DOOR") || n.endsWith("_FENCE_GATE")) return new DoorData(m);
        if (m == Material.LADDER) return new LadderData(m);
        if (n.endsWith("_SLAB") || n.endsWith("_FENCE") || n.endsWith("_PANE") || m == Material.SCAFFOLDING) {
            return new WaterloggedData(m);
        }
        if (n.endsWith("_LOG") || m == Material.NETHER_PORTAL) {
            AxisData d = new AxisData(m);
            if (m == Material.NETHER_PORTAL) d.setAxis(Axis.X);
            return d;
        }
        return new BlockDataImpl(m);
    }

    @Override public Material getMaterial() { return material; }
    /**
     * Here every face and support type counts as sturdy exactly when the material is a full cube;
     * Paper checks the block's shape for the given face and support.
     */
    @Override public boolean isFaceSturdy(BlockFace face, BlockSupport support) { return material.isFullCube(); }
    @Override public SoundGroup getSoundGroup() { return SoundGroupImpl.of(material); }

    @Override
    public boolean isReplaceable() {
        return material.isAir() || switch (material) {
            case WATER, LAVA, FIRE, SOUL_FIRE, SHORT_GRASS, VINE -> true;
            default -> false;
        };
    }

    /**
     * Shears and other non-tool items give 1 here, while in Paper shears mine cobweb and leaves
     * faster.
     */
    @Override
    public float getDestroySpeed(ItemStack item) {
        if (item == null || item.isEmpty()) return 1f;
        String n = item.getType().name();
        if (n.endsWith("_SWORD")) return material == Material.COBWEB ? 15f : Tag.LEAVES.isTagged(material) ? 1.5f : 1f;
        char kind = n.endsWith("_PICKAXE") ? 'P' : n.endsWith("_AXE") ? 'A' : n.endsWith("_SHOVEL") ? 'S'
                : n.endsWith("_HOE") ? 'H' : ' ';
        int tier = Material.tier(n);
        return kind != ' ' && tier >= 0 && kind == material.tool ? SPEEDS[tier] : 1f;
    }

    public BlockFace getFacing() { return facing; }
    public void setFacing(BlockFace facing) { this.facing = facing; }
    public void setAxis(Axis axis) { this.axis = axis; }
    public Bed.Part getPart() { return part; }
    public void setPart(Bed.Part part) { this.part = part; }
    public boolean isOpen() { return open; }
    public void setOpen(boolean open) { this.open = open; }
    /**
     * Always false here; Paper reports the block's stored waterlogged state.
     */
    public boolean isWaterlogged() { return false; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public int getLevel() { return 0; }

    @Override
    public BlockDataImpl clone() {
        try {
            return (BlockDataImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockDataImpl d && d.getClass() == getClass() && d.material == material
                && d.facing == facing && d.axis == axis && d.part == part && d.open == open
                && d.persistent == persistent;
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, facing, axis, part, open, persistent);
    }

    @Override public String toString() { return material.getKey().asString(); }

    static final class LevelledData extends BlockDataImpl implements Levelled { LevelledData(Material m) { super(m); } }
    static final class LeavesData extends BlockDataImpl implements Leaves { LeavesData(Material m) { super(m); } }
    static final class BedData extends BlockDataImpl implements Bed { BedData(Material m) { super(m); } }
    static final class AxisData extends BlockDataImpl implements Orientable { AxisData(Material m) { super(m); } }
    static class DoorData extends BlockDataImpl implements Openable, Directional { DoorData(Material m) { super(m); } }
    static final class TrapdoorData extends DoorData implements Waterlogged { TrapdoorData(Material m) { super(m); } }
    static final class LadderData extends BlockDataImpl implements Directional, Waterlogged { LadderData(Material m) { super(m); } }
    static final class WaterloggedData extends BlockDataImpl implements Waterlogged { WaterloggedData(Material m) { super(m); } }
}
