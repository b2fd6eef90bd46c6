// Stand-in for the Paper API: a player's own inventory (slots 0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    @Override HumanEntity getHolder();
}
