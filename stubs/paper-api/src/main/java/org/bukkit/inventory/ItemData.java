// Stand-in for the Paper API: the game's default data components of the items here (not public API).
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;
import io.papermc.paper.datacomponent.item.KineticWeapon;
import io.papermc.paper.datacomponent.item.Weapon;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;

final class ItemData {
    private static final List<String> TIERS = List.of("WOODEN_", "STONE_", "IRON_", "GOLDEN_", "DIAMOND_", "NETHERITE_");
    /** Per tool kind: attack damage added per tier (TIERS order), then attack speed per tier. */
    private static final double[][] SWORD = {{3, 4, 5, 3, 6, 7}, {-2.4, -2.4, -2.4, -2.4, -2.4, -2.4}};
    private static final double[][] AXE = {{6, 8, 8, 6, 8, 9}, {-3.2, -3.2, -3.1, -3, -3, -3}};
    private static final double[][] PICKAXE = {{1, 2, 3, 1, 4, 5}, {-2.8, -2.8, -2.8, -2.8, -2.8, -2.8}};
    private static final double[][] SHOVEL = {{1.5, 2.5, 3.5, 1.5, 4.5, 5.5}, {-3, -3, -3, -3, -3, -3}};
    private static final double[][] HOE = {{0, 0, 0, 0, 0, 0}, {-3, -2, -1, -3, 0, 0}};
    private static final double[][] SPEAR = {{1, 2, 3, 1, 4, 5}, {-2.5, -2.5, -2.5, -2.5, -2.5, -2.5}};
    private static final int[] SPEAR_DELAY = {15, 14, 12, 13, 10, 8};
    /** Armour points by tier, helmet/chestplate/leggings/boots; toughness by tier. */
    private static final List<String> ARMOR_TIERS = List.of("LEATHER_", "GOLDEN_", "IRON_", "DIAMOND_", "NETHERITE_");
    private static final int[][] ARMOR = {{1, 3, 2, 1}, {2, 5, 3, 1}, {2, 6, 5, 2}, {3, 8, 6, 3}, {3, 8, 6, 3}};
    private static final int[] TOUGHNESS = {0, 0, 0, 2, 3};
    private static final List<String> PIECES = List.of("HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS");
    private static final List<EquipmentSlotGroup> PIECE_GROUPS = List.of(EquipmentSlotGroup.HEAD,
            EquipmentSlotGroup.CHEST, EquipmentSlotGroup.LEGS, EquipmentSlotGroup.FEET);

    private ItemData() {}

    /** The default value of the component for the material, or null when it has none. */
    static Object prototype(DataComponentType.Valued<?> type, Material m) {
        String n = m.name();
        int tier = tier(TIERS, n);
        if (type == DataComponentTypes.ATTRIBUTE_MODIFIERS) return attributes(m, n, tier);
        if (type == DataComponentTypes.KINETIC_WEAPON) return tier >= 0 && n.endsWith("_SPEAR")
                ? KineticWeapon.kineticWeapon(SPEAR_DELAY[tier]) : null;
        if (type != DataComponentTypes.WEAPON) return null;
        if (n.endsWith("_SWORD") || n.endsWith("_SPEAR") || m == Material.TRIDENT) return Weapon.weapon().build();
        if (tier >= 0 && n.endsWith("_AXE")) return Weapon.weapon().itemDamagePerAttack(2).disableBlockingForSeconds(5).build();
        return tier >= 0 && n.matches(".*_(PICKAXE|SHOVEL|HOE)") ? Weapon.weapon().itemDamagePerAttack(2).build() : null;
    }

    private static ItemAttributeModifiers attributes(Material m, String n, int tier) {
        ItemAttributeModifiers.Builder b = ItemAttributeModifiers.itemAttributes();
        double[][] tool = tier < 0 ? null : n.endsWith("_SWORD") ? SWORD : n.endsWith("_PICKAXE") ? PICKAXE
                : n.endsWith("_AXE") ? AXE : n.endsWith("_SHOVEL") ? SHOVEL : n.endsWith("_HOE") ? HOE
                : n.endsWith("_SPEAR") ? SPEAR : null;
        if (tool != null) weapon(b, tool[0][tier], tool[1][tier]);
        // The mace gets no attack damage or speed modifiers here, though the game gives it both.
        if (m == Material.TRIDENT) weapon(b, 8, -2.9);
        int armorTier = tier(ARMOR_TIERS, n);
        int piece = armorTier < 0 ? -1 : PIECES.indexOf(n.substring(ARMOR_TIERS.get(armorTier).length()));
        if (piece >= 0) {
            EquipmentSlotGroup group = PIECE_GROUPS.get(piece);
            String key = "armor." + group;
            b.addModifier(Attribute.ARMOR, modifier(key, ARMOR[armorTier][piece], group));
            if (TOUGHNESS[armorTier] > 0) b.addModifier(Attribute.ARMOR_TOUGHNESS, modifier(key, TOUGHNESS[armorTier], group));
        }
        return b.build();
    }

    private static void weapon(ItemAttributeModifiers.Builder b, double damage, double speed) {
        b.addModifier(Attribute.ATTACK_DAMAGE, modifier("base_attack_damage", damage, EquipmentSlotGroup.MAINHAND));
        b.addModifier(Attribute.ATTACK_SPEED, modifier("base_attack_speed", speed, EquipmentSlotGroup.MAINHAND));
    }

    private static AttributeModifier modifier(String key, double amount, EquipmentSlotGroup group) {
        return new AttributeModifier(NamespacedKey.minecraft(key), amount, AttributeModifier.Operation.ADD_NUMBER, group);
    }

    private static int tier(List<String> tiers, String name) {
        for (int i = 0; i < tiers.size(); i++) if (name.startsWith(tiers.get(i))) return i;
        return -1;
    }
}
