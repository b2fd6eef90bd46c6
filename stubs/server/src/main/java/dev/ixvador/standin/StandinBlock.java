// Stand-in for the Paper server: one block position of a stand-in world.
package dev.ixvador.standin;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x, y, z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override
    public Block getRelative(BlockFace f) { return world.getBlockAt(x + f.getModX(), y + f.getModY(), z + f.getModZ()); }
    @Override public Material getType() { return world.getType(x, y, z); }
    @Override public void setType(Material type) { setType(type, true); }
    /**
     * applyPhysics is ignored: the block is always set without updating its neighbours.
     */
    @Override public void setType(Material type, boolean applyPhysics) { world.set(x, y, z, type.createBlockData()); }
    @Override public BlockData getBlockData() { return world.data(x, y, z).clone(); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.set(x, y, z, data); }

    /** Drops what the game drops for the block (nothing when it needs a pickaxe and the tool is none). */
    @Override
    public boolean breakNaturally(ItemStack tool, boolean triggerEffect) {
        Material m = getType();
        if (m.isAir() || m.getHardness() < 0 || isLiquid()) return false;
        // A short fixed drop table stands in for the game's loot tables: most blocks drop
        // themselves, and no tool tier or enchantment counts.
        Material drop = switch (m) {
            case STONE -> Material.COBBLESTONE;
            case GRASS_BLOCK -> Material.DIRT;
            case IRON_ORE, DEEPSLATE_IRON_ORE -> Material.RAW_IRON;
            case DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE -> Material.DIAMOND;
            case GLASS, GRAY_STAINED_GLASS_PANE, ICE, SHORT_GRASS, VINE, OAK_LEAVES, FIRE, SOUL_FIRE -> null;
            default -> m.isItem() ? m : null;
        };
        if (Tag.MINEABLE_PICKAXE.isTagged(m) && (tool == null || !Tag.ITEMS_PICKAXES.isTagged(tool.getType()))) drop = null;
        setType(Material.AIR);
        if (drop != null) world.dropItemNaturally(getLocation().add(0.5, 0.5, 0.5), new ItemStack(drop));
        return true;
    }

    @Override public boolean isPassable() { return getBoundingBox().getHeight() <= 0; }
    @Override public boolean isReplaceable() { return world.data(x, y, z).isReplaceable(); }
    @Override public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    /**
     * Only sky light is counted here; the game's light level also counts block light.
     */
    @Override public byte getLightLevel() { return (byte) world.skyLight(x, y, z); }
    @Override public byte getLightFromSky() { return (byte) world.skyLight(x, y, z); }
    @Override public BoundingBox getBoundingBox() { return StandinWorld.shape(world.data(x, y, z), x, y, z); }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return Objects.hash(world.getUID(), x, y, z); }
    @Override public String toString() { return "Block{" + world.getName() + " " + x + " " + y + " " + z + " " + getType() + '}'; }
}
