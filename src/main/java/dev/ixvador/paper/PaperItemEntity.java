/*
 * Wraps a dropped item entity, exposing its stack through PaperItems and its pickup timing by
 * direct delegation.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameItemEntity;

import org.bukkit.entity.Item;

/** A Bukkit dropped {@link Item} as a {@link GameItemEntity}. */
public final class PaperItemEntity extends PaperEntity implements GameItemEntity {
    /**
     * Package-private; PaperEntities creates it so each entity keeps a single wrapper.
     */
    PaperItemEntity(Item item) { super(item); }

    @Override
    public Item bukkit() { return (Item) entity; }

    @Override
    public GameItem item() { return PaperItems.of(bukkit().getItemStack()); }

    /**
     * Replaces the entity's whole stack; a null item passes a null stack to Bukkit.
     */
    @Override
    public void setItem(GameItem item) { bukkit().setItemStack(PaperItems.stack(item)); }

    @Override
    public int pickupDelay() { return bukkit().getPickupDelay(); }

    @Override
    public void setPickupDelay(int ticks) { bukkit().setPickupDelay(ticks); }

    @Override
    public boolean canMobPickup() { return bukkit().canMobPickup(); }
}
