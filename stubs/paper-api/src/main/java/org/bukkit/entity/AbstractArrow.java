// Stand-in for the Paper API: an arrow or trident.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface AbstractArrow extends Projectile {
    void setPickupStatus(PickupStatus status);
    void setCritical(boolean critical);
    void setItemStack(ItemStack stack);

    enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
