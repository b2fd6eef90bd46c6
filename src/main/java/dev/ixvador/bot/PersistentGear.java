/*
 * Holds one bot's six retained items as a record. armor() selects the stored piece for an
 * equipment slot.
 */
package dev.ixvador.bot;

import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameItem;

/** One bot's retained loadout. */
public record PersistentGear(GameItem sword, GameItem pickaxe, GameItem head, GameItem chest,
                      GameItem legs, GameItem feet) {

    /**
     * Only the four armour slots map to stored items. Any other slot yields GameItem.empty(), so
     * sword and pickaxe are read through their own accessors.
     */
    public GameItem armor(EquipSlot slot) {
        return switch (slot) {
            case HEAD -> head;
            case CHEST -> chest;
            case LEGS -> legs;
            case FEET -> feet;
            default -> GameItem.empty();
        };
    }
}
