// Stand-in for the Paper API: slots of item stacks, implemented by the stand-in server.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();
    /** The stack in the slot, or null when empty. */
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** One entry per slot; empty slots are null. */
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    /** Stores the items where they fit; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    void clear();
    List<HumanEntity> getViewers();
    InventoryType getType();
    InventoryHolder getHolder();
    InventoryHolder getHolder(boolean useSnapshot);
}
