// Stand-in for the Paper API: what a living entity holds and wears, implemented by the stand-in server.
package org.bukkit.inventory;

public interface EntityEquipment {
    /** The item in the slot; an empty stack when nothing is there. */
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    /** silent: without the equip sound. */
    void setItem(EquipmentSlot slot, ItemStack item, boolean silent);
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
}
