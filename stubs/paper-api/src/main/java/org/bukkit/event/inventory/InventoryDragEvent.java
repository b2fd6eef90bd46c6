// Stand-in for the Paper API: items were dragged across slots of an open view.
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    private final Map<Integer, ItemStack> addedItems;

    /** addedItems: raw slot to the stack it would hold after the drag. */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> addedItems) {
        super(view);
        this.addedItems = addedItems;
    }
}
