// Stand-in for the Paper API: kinds of inventory, with their default size.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), PLAYER(41), WORKBENCH(10), CRAFTING(5);

    private final int size;

    InventoryType(int size) { this.size = size; }
}
