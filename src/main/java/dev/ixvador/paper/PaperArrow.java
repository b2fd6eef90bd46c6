/*
 * Wraps a Bukkit AbstractArrow as a GameArrow, carrying the platform's pickup rule, critical flag
 * and item over to the arrow.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.GameArrow;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.Pickup;

import org.bukkit.entity.AbstractArrow;

public final class PaperArrow extends PaperProjectile implements GameArrow {

    PaperArrow(AbstractArrow arrow) {
        super(arrow);
    }

    @Override
    public AbstractArrow bukkit() {
        // The only constructor takes an AbstractArrow and passes it to the superclass, which is
        // what this cast relies on.
        return (AbstractArrow) entity;
    }

    @Override
    public void setPickup(Pickup pickup) {
        AbstractArrow arrow = bukkit();
        AbstractArrow.PickupStatus status =
                switch (pickup) {
                    case DISALLOWED -> AbstractArrow.PickupStatus.DISALLOWED;
                    case ALLOWED -> AbstractArrow.PickupStatus.ALLOWED;
                    case CREATIVE_ONLY -> AbstractArrow.PickupStatus.CREATIVE_ONLY;
                };
        arrow.setPickupStatus(status);
    }

    @Override
    public void setCritical(boolean critical) {
        bukkit().setCritical(critical);
    }

    @Override
    public void setItem(GameItem item) {
        bukkit().setItemStack(PaperItems.stack(item));
    }
}
