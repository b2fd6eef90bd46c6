package dev.ixvador.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned, platform-neutral handle to a block <em>type</em> — e.g. {@code BlockType.of("STONE")}.
 *
 * <p>The bots compare and test block types ({@code type == Blocks.STONE}, {@code type.is(BlockTrait.SOLID)}) without importing a
 * server type. The trait bitset and per-type metadata are filled in through {@link #register}.
 */
public final class BlockType {

    /** Every known block type, keyed by its name. */
    private static final Map<String, BlockType> BY_NAME = new ConcurrentHashMap<>();

    /** The dense table of every <em>registered</em> block type, indexed by {@code id} — what {@link #byId(int)} reports. */
    private static volatile BlockType[] byId = new BlockType[0];

    /**
     * This is the lookup key in BY_NAME and is compared exactly, so "STONE" and "stone" are two
     * different types.
     */
    private final String name;
    /** The dense id, or {@code -1} if not (yet) registered. */
    private volatile int id = -1;
    /** The {@link BlockTrait} bitset. Filled by {@link #register}; zero for an unregistered name. */
    private volatile long traits;
    /** The block's hardness. */
    private volatile float hardness;
    /** The block's slipperiness. */
    private volatile float slipperiness = 0.6F;

    private BlockType(String name) {
        this.name = name;
    }

    /** Returns the singleton {@code BlockType} with the given name, creating it on first use. */
    public static BlockType of(String name) {
        // Interning makes identity comparison (type == Blocks.STONE) valid. Every caller asking
        // for a name gets the same instance, including the constants in Blocks.
        return BY_NAME.computeIfAbsent(name, BlockType::new);
    }

    /** Returns the registered type with the given dense id, or {@code null} if none. */
    public static BlockType byId(int id) {
        BlockType[] table = byId;
        // A negative id or one past the table yields null rather than an exception. Slots that
        // were never registered are null too.
        return id >= 0 && id < table.length ? table[id] : null;
    }

    /** The exclusive upper bound of ids covered by {@link #byId(int)}. */
    public static int idLimit() {
        return byId.length;
    }

    /** Every registered type (those installed via {@link #register}), in id order. */
    public static List<BlockType> all() {
        List<BlockType> out = new ArrayList<>();
        // Null gaps are skipped, so the list can be shorter than idLimit(). For example, ids 0 and
        // 5 registered gives 2 entries and a limit of 6.
        for (BlockType t : byId) if (t != null) out.add(t);
        return out;
    }

    /** Registers a block type with the default slipperiness {@code 0.6}. */
    public static BlockType register(int id, String name, float hardness, BlockTrait... traits) {
        return register(id, name, hardness, 0.6F, traits);
    }

    /**
     * Registers a block type with its metadata and assigns its dense {@code id}; re-registering overwrites. Synchronized so two
     * registers don't race on the id table, which grows as needed.
     */
    public static synchronized BlockType register(int id, String name, float hardness, float slipperiness, BlockTrait... traits) {
        // Reuses the interned instance, so handles taken before registration (the Blocks
        // constants) pick up these traits and this id.
        BlockType type = of(name);
        long bits = 0L;
        for (BlockTrait t : traits) bits |= t.bit();
        type.traits = bits;
        type.hardness = hardness;
        type.slipperiness = slipperiness;
        type.id = id;
        BlockType[] table = byId;
        if (id >= table.length) {
            // The table grows to at least twice its size. For example, length 0 with id 5 becomes
            // 6 slots, then id 6 makes it 12, so a run of registrations copies rarely.
            BlockType[] bigger = new BlockType[Math.max(id + 1, table.length * 2)];
            System.arraycopy(table, 0, bigger, 0, table.length);
            table = bigger;
        }
        table[id] = type;
        // The volatile write publishes the possibly new array, so byId() readers on other threads
        // see the filled slot.
        byId = table;
        return type;
    }

    /** The type's name, e.g. {@code STONE}. */
    public String name() {
        return name;
    }

    /** The dense id, or {@code -1} if unregistered. */
    public int id() {
        return id;
    }

    /** Whether this block type has the given behavioural trait. */
    public boolean is(BlockTrait trait) {
        // Every bit is zero until register runs, so an unregistered type is false for every trait.
        return (traits & trait.bit()) != 0L;
    }

    /** The block's hardness. */
    public float hardness() {
        return hardness;
    }

    /** The block's slipperiness — {@code 0.6} unless registered otherwise. */
    public float slipperiness() {
        return slipperiness;
    }

    @Override
    public String toString() {
        return name;
    }
}
