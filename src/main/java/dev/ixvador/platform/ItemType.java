package dev.ixvador.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A type of item, by Minecraft name ("DIAMOND_SWORD", "BOW"...), interned by name and optionally
 * registered under a numeric {@link #id() id}.
 */
public final class ItemType {
    /**
     * One instance per name, so item types can be compared by identity.
     */
    private static final Map<String, ItemType> BY_NAME = new ConcurrentHashMap<>();
    /** id → type; grown by copying, so reads need no lock. */
    private static volatile ItemType[] byId = new ItemType[0];

    private final String name;
    /**
     * A value of -1 means not registered. find() relies on this to hide unregistered types.
     */
    private volatile int id = -1;
    private volatile long traits;
    private volatile int maxDurability;

    private ItemType(String name) {
        this.name = name;
    }

    /** The type with this name, interned, registered or not. */
    public static ItemType of(String name) {
        // computeIfAbsent means concurrent callers with the same name get the same instance.
        return BY_NAME.computeIfAbsent(name, ItemType::new);
    }

    public static ItemType of(BlockType block) {
        return of(block.name());
    }

    /** A registered type by name, else null. */
    public static ItemType find(String name) {
        ItemType type = BY_NAME.get(name);
        // Types that are interned but not registered are reported as absent.
        return type != null && type.id >= 0 ? type : null;
    }

    /** The registered type behind an id; null for an out-of-range id. */
    public static ItemType byId(int id) {
        // Reads the field once, so the bounds check and the lookup use the same array.
        ItemType[] table = byId;
        return id >= 0 && id < table.length ? table[id] : null;
    }

    /** Registers a type under an id with its durability and traits. */
    public static synchronized ItemType register(int id, String name, int maxDurability,
            ItemTrait... traits) {
        ItemType type = of(name);
        long bits = 0;
        for (ItemTrait trait : traits) {
            bits |= trait.bit();
        }
        type.traits = bits;
        type.maxDurability = maxDurability;
        // The id is written last, so a reader that sees the type as registered also sees its
        // traits and durability.
        type.id = id;
        ItemType[] table = byId;
        if (id >= table.length) {
            // Grows to at least id + 1, or doubles if that is larger. For example, id 5 on a table
            // of 4 gives 8, and id 20 gives 21.
            ItemType[] bigger = new ItemType[Math.max(id + 1, table.length * 2)];
            System.arraycopy(table, 0, bigger, 0, table.length);
            table = bigger;
        }
        table[id] = type;
        // Publishes the array through the volatile field, whether it was grown or not.
        byId = table;
        return type;
    }

    public String name() {
        return name;
    }

    /** The registered id; -1 until it registers. */
    public int id() {
        return id;
    }

    public boolean is(ItemTrait trait) {
        return (traits & trait.bit()) != 0;
    }

    /** The durability of an undamaged item. */
    public int maxDurability() {
        return maxDurability;
    }

    @Override
    public String toString() {
        return name;
    }
}
