package dev.ixvador.platform;

/** The item behaviours the game asks about. */
public enum ItemTrait {
    SWORD, AXE, PICKAXE, SHOVEL, HOE, SPEAR;

    /**
     * Each trait's mask bit. The ordinal must stay below 64 to fit in a long.
     */
    long bit() {
        return 1L << ordinal();
    }
}
