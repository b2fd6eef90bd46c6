// Stand-in for the Paper API: a human (a player) with an inventory.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override String getName();
    @Override PlayerInventory getInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    /** Opens inventory on top of the player's own; fires InventoryOpenEvent. */
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    InventoryView getOpenInventory();
}
