// Stand-in for the Paper API: an item's extra data (name, lore, enchantments); edits apply through ItemStack.setItemMeta.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component displayName);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    int getEnchantLevel(Enchantment ench);
    /** false when the level is outside the enchantment's range and not ignoreLevelRestriction. */
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    ItemMeta clone();
}
