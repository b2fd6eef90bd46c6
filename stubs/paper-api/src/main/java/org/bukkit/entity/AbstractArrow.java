// Stand-in for the Paper API: an arrow or trident.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface AbstractArrow extends Projectile {
    PickupStatus getPickupStatus();
    void setPickupStatus(PickupStatus status);
    boolean isCritical();
    void setCritical(boolean critical);
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);

    enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
