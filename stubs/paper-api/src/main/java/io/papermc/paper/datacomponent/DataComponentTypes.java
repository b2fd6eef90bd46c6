// Stand-in for the Paper API: the item data components the stand-in knows (read with ItemStack.getData).
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;
import io.papermc.paper.datacomponent.item.KineticWeapon;
import io.papermc.paper.datacomponent.item.Weapon;

import org.bukkit.NamespacedKey;

/**
 * Only three component types exist here; Paper defines many more.
 */
public final class DataComponentTypes {
    public static final DataComponentType.Valued<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = valued("attribute_modifiers");
    public static final DataComponentType.Valued<Weapon> WEAPON = valued("weapon");
    public static final DataComponentType.Valued<KineticWeapon> KINETIC_WEAPON = valued("kinetic_weapon");

    private DataComponentTypes() {}

    private static <T> DataComponentType.Valued<T> valued(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return () -> k;
    }
}
