// Stand-in for the Paper API: slots of item stacks, implemented by the stand-in server.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();
    /** The stack in the slot, or null when empty. */
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** One entry per slot; empty slots are null. */
    ItemStack[] getContents();
    void clear();
    InventoryType getType();
    InventoryHolder getHolder();
    InventoryHolder getHolder(boolean useSnapshot);
}
