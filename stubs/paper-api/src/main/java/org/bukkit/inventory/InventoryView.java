// Stand-in for the Paper API: an open window: a top inventory over the player's own, implemented by the stand-in server.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    Component title();

    /** The inventory a raw slot is in: the top one below its size, else the bottom one; null outside. */
    default Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }
}
