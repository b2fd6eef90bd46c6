/*
 * Wraps one Bukkit block, together with its already-wrapped world, as the platform-neutral
 * GameBlock. Reads go straight to the Bukkit block or to its current BlockData, and pattern checks
 * on that data decide which state-specific answers apply. Writes either set a Material or build
 * fresh BlockData and write it back, with a physics flag each time. Type, item and sound
 * conversions go through PaperBlocks, PaperItems and PaperSounds, where a BlockType id is a
 * Material ordinal.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.BedPart;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.Fluid;
import dev.ixvador.platform.GameBlock;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.SoundGroup;
import dev.ixvador.util.Box;
import dev.ixvador.util.Face;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.util.BoundingBox;

/** A Bukkit {@link Block} as a {@link GameBlock}. */
public final class PaperBlock implements GameBlock {

    /**
     * Held so that fluid() can ask the world by coordinates; of() takes it from the block's own
     * Bukkit world.
     */
    private final PaperWorld world;
    private final Block block;

    /**
     * Unlike of(), this trusts the caller to pass the PaperWorld that matches the block's world.
     */
    PaperBlock(PaperWorld world, Block block) {
        this.world = world;
        this.block = block;
    }

    public static PaperBlock of(Block block) {
        return new PaperBlock(PaperWorld.of(block.getWorld()), block);
    }

    public Block bukkit() {
        return block;
    }

    @Override
    public GameWorld world() {
        return world;
    }

    @Override
    public int x() {
        return block.getX();
    }

    @Override
    public int y() {
        return block.getY();
    }

    @Override
    public int z() {
        return block.getZ();
    }

    @Override
    public BlockType type() {
        // PaperBlocks indexes its table by Material ordinal, so a material it never registered
        // (non-block or legacy) comes back as null.
        return PaperBlocks.of(block.getType());
    }

    @Override
    public void setType(BlockType type, boolean physics) {
        // The type id is turned back into a Material through the same ordinal table, and physics
        // decides whether neighbouring blocks get updated.
        block.setType(PaperBlocks.material(type), physics);
    }

    @Override
    public boolean breakNaturally(GameItem tool, boolean triggerEffect) {
        // The tool is converted to a Bukkit ItemStack, and Bukkit's result of whether the block
        // broke is returned unchanged.
        return block.breakNaturally(PaperItems.stack(tool), triggerEffect);
    }

    /** Place a block; leaves are marked persistent so they never decay. */
    @Override
    public void place(BlockType type) {
        // Starts from the material's default state, so any state the old block had is dropped.
        BlockData data = PaperBlocks.material(type).createBlockData();
        if (data instanceof Leaves leaves) {
            leaves.setPersistent(true);
        }
        // Physics is on, so neighbours react to the new block.
        block.setBlockData(data, true);
    }

    @Override
    public boolean isPassable() {
        return block.isPassable();
    }

    @Override
    public boolean isReplaceable() {
        return block.isReplaceable();
    }

    @Override
    public boolean isLiquid() {
        return block.isLiquid();
    }

    @Override
    public Fluid fluid() {
        // Fluid is asked of the world by this block's coordinates rather than read from the block
        // data here.
        return world.fluid(block.getX(), block.getY(), block.getZ());
    }

    /** The block's level, or {@code -1} for a block without one. */
    @Override
    public int fluidLevel() {
        // For example, a water source gives 0, and stone, which is not Levelled, gives -1.
        return block.getBlockData() instanceof Levelled levelled ? levelled.getLevel() : -1;
    }

    /** Whether this block is a complete, full-shape support for something on top. */
    @Override
    public boolean isTopSturdy() {
        return block.getBlockData().isFaceSturdy(BlockFace.UP, BlockSupport.FULL);
    }

    @Override
    public int lightLevel() {
        return block.getLightLevel();
    }

    @Override
    public int skyLight() {
        return block.getLightFromSky();
    }

    @Override
    public boolean isLit() {
        // Blocks whose data is not Lightable always count as unlit.
        return block.getBlockData() instanceof Lightable lit && lit.isLit();
    }

    @Override
    public boolean isOpenable() {
        return block.getBlockData() instanceof Openable;
    }

    @Override
    public boolean isOpen() {
        return block.getBlockData() instanceof Openable openable && openable.isOpen();
    }

    @Override
    public void setOpen(boolean open) {
        // Changing the data object alone leaves the world as it was; it takes effect only once
        // written back, here with physics on. Blocks that cannot open are left untouched.
        if (block.getBlockData() instanceof Openable openable) {
            openable.setOpen(open);
            block.setBlockData(openable, true);
        }
    }

    @Override
    public BedPart bedPart() {
        if (block.getBlockData() instanceof Bed bed) {
            // Any bed part other than FOOT is reported as HEAD.
            return bed.getPart() == Bed.Part.FOOT ? BedPart.FOOT : BedPart.HEAD;
        }
        return BedPart.NONE;
    }

    @Override
    public void setBed(BlockType bed, Face facing, BedPart part) {
        // The type must map to a bed material, or the cast throws ClassCastException.
        Bed data = (Bed) PaperBlocks.material(bed).createBlockData();
        data.setFacing(PaperBlocks.face(facing));
        // Both NONE and FOOT end up as the foot half.
        data.setPart(part == BedPart.HEAD ? Bed.Part.HEAD : Bed.Part.FOOT);
        // Physics is off, so placing one half alone sets off no neighbour updates.
        block.setBlockData(data, false);
    }

    /** A nether portal block along the X axis, set without physics. */
    @Override
    public void setPortalX() {
        // The type is set first so that its fresh data can be read back and given the X axis; both
        // writes skip physics.
        block.setType(Material.NETHER_PORTAL, false);
        if (block.getBlockData() instanceof Orientable orientable) {
            orientable.setAxis(Axis.X);
            block.setBlockData(orientable, false);
        }
    }

    @Override
    public Box boundingBox() {
        BoundingBox b = block.getBoundingBox();
        // The six Bukkit bounds are copied in min-then-max order into the neutral Box.
        return new Box(b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ());
    }

    @Override
    public SoundGroup soundGroup() {
        return PaperSounds.of(block.getBlockData().getSoundGroup());
    }

    @Override
    public boolean equals(Object other) {
        // Equality and the hash rest only on the Bukkit block, so two wrappers of the same block
        // are equal and the world field plays no part.
        return other instanceof PaperBlock b && b.block.equals(this.block);
    }

    @Override
    public int hashCode() {
        return block.hashCode();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
