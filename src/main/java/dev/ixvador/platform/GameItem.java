package dev.ixvador.platform;

/**
 * An item stack, platform-neutral. The static factories {@link #of} / {@link #empty} delegate to
 * {@link dev.ixvador.platform.Platform#server()}.
 */
public interface GameItem {

    /** A one-count stack of {@code type}. */
    static GameItem of(ItemType type) {
        // Goes through Platform.server() on each call, so a server must be installed before any
        // item is made.
        return Platform.server().newItem(type, 1);
    }

    /** A stack of {@code amount} of {@code type}. */
    static GameItem of(ItemType type, int amount) {
        // amount is passed through to GameServer.newItem unchanged.
        return Platform.server().newItem(type, amount);
    }

    /** The empty item. */
    static GameItem empty() {
        // Also obtained from the installed server, so it shares the same precondition as of().
        return Platform.server().emptyItem();
    }

    /** The item type. */
    ItemType type();

    /** Whether the stack is empty. */
    boolean isEmpty();

    /** The stack count. */
    int amount();
    /**
     * Pairs with amount(). maxStackSize() gives the per-stack ceiling.
     */
    void setAmount(int amount);

    /** The stack's max stack size. */
    int maxStackSize();

    /** A copy of this stack. */
    GameItem copy();

    /** Whether {@code other} is the same item and data, ignoring the count. */
    boolean isSimilar(GameItem other);

    /** The level of {@code enchant} on the item. */
    int enchantLevel(Enchant enchant);

    /** Adds {@code enchant} at {@code level}. */
    void addEnchant(Enchant enchant, int level);

    /** Whether the stack carries a custom name. */
    boolean hasCustomName();

    /** The equipment slot the item fits. */
    EquipSlot equipSlot();

    /** The item's amount of {@code attr} in {@code slot}. */
    double attributeAmount(Attr attr, EquipSlot slot);

    /** The item's destroy speed against {@code block}. */
    float destroySpeed(BlockType block);

    /** Sets the item's durability damage. */
    void setDamage(int damage);

    /** The charge delay in ticks. */
    int chargeDelayTicks();

    /** The seconds the item disables blocking on hit. */
    double disablesBlockingSeconds();

    /** Serializes the stack to bytes, the inverse of {@link GameServer#deserializeItem}. */
    byte[] serialize();
}
