package dev.ixvador.bot;

import dev.ixvador.platform.Attr;
import dev.ixvador.platform.Blocks;
import dev.ixvador.platform.Enchant;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.ItemTrait;
import dev.ixvador.platform.ItemType;

/**
 * Item comparison helpers for the gear check. The platform answers questions
 * about an item ({@link GameItem#destroySpeed}, {@link GameItem#attributeAmount}),
 * and this class owns the weighting the bot uses to compare items.
 */
public final class GearScoring {

    private GearScoring() {}

    public static boolean isEmpty(GameItem s) {
        // A null stack counts as empty, so every check below accepts null.
        return s == null || s.isEmpty();
    }

    public static boolean isSword(GameItem s) {
        return !isEmpty(s) && s.type().is(ItemTrait.SWORD);
    }

    public static boolean isPickaxe(GameItem s) {
        return !isEmpty(s) && s.type().is(ItemTrait.PICKAXE);
    }

    public static boolean isSpear(GameItem s) {
        return !isEmpty(s) && s.type().is(ItemTrait.SPEAR);
    }

    public static boolean isAxe(GameItem s) {
        return !isEmpty(s) && s.type().is(ItemTrait.AXE);
    }

    public static boolean isTool(GameItem s) {
        if (isEmpty(s)) return false;
        ItemType m = s.type();
        return m.is(ItemTrait.PICKAXE) || m.is(ItemTrait.AXE)
                || m.is(ItemTrait.SHOVEL) || m.is(ItemTrait.HOE);
    }

    public static boolean isArmorForSlot(GameItem s, EquipSlot slot) {
        if (isEmpty(s)) return false;
        return s.equipSlot() == slot;
    }

    // ------------------------------------------------------------------
    // Attribute lookups
    // ------------------------------------------------------------------

    /**
     * The amount of {@code attribute} the item grants while equipped in
     * {@code slot}, or zero for an empty stack.
     */
    public static double attributeAmount(GameItem s, Attr attribute, EquipSlot slot) {
        if (isEmpty(s)) return 0.0;
        return s.attributeAmount(attribute, slot);
    }

    /** Attack damage beyond the fist. */
    public static double weaponDamage(GameItem s) {
        return attributeAmount(s, Attr.ATTACK_DAMAGE, EquipSlot.HAND);
    }

    /** Swings per second, for weighing damage against speed. */
    public static double attackSpeed(GameItem s) {
        // The attribute is a modifier on a base of 4 swings per second: -2.4 gives 1.6. The floor
        // of 0.25 keeps the rate above zero.
        return Math.max(0.25, 4.0 + attributeAmount(s, Attr.ATTACK_SPEED, EquipSlot.HAND));
    }

    // ------------------------------------------------------------------
    // Scores
    // ------------------------------------------------------------------

    /**
     * How good {@code s} is as a melee weapon: base damage plus sharpness and
     * fire aspect. Anything but a sword scores -1.
     */
    public static float attackScore(GameItem s) {
        // Every non-sword scores -1, so two non-swords compare equal and neither counts as better.
        if (!isSword(s)) return -1f;
        float attack = 1f + (float) weaponDamage(s);
        int sharpness = s.enchantLevel(Enchant.SHARPNESS);
        int fire = s.enchantLevel(Enchant.FIRE_ASPECT);
        return attack + sharpness * 1.0f + fire * 0.5f;
    }

    /**
     * How good {@code s} is as a mining tool: speed against stone plus
     * efficiency. Anything but a pickaxe scores -1.
     */
    public static float pickaxeScore(GameItem s) {
        if (!isPickaxe(s)) return -1f;
        float speed = s.destroySpeed(Blocks.STONE);
        // A speed of 8 with Efficiency III scores 8 + 6 = 14.
        return speed + s.enchantLevel(Enchant.EFFICIENCY) * 2.0f;
    }

    /**
     * Armor score: the armor the item grants at its slot, plus half its
     * toughness, plus protection. Items for another slot score -1.
     */
    public static float armorScore(GameItem s, EquipSlot slot) {
        if (!isArmorForSlot(s, slot)) return -1f;
        double armor = attributeAmount(s, Attr.ARMOR, slot);
        double toughness = attributeAmount(s, Attr.ARMOR_TOUGHNESS, slot);
        // Armor 8, toughness 2 and Protection IV score 8 + 1 + 3 = 12.
        return (float) (armor + toughness * 0.5 + s.enchantLevel(Enchant.PROTECTION) * 0.75);
    }

    // ------------------------------------------------------------------
    // Decisions
    // ------------------------------------------------------------------

    public static boolean isBetterSword(GameItem candidate, GameItem current) {
        // The 0.01 margin stops equal scores and float rounding from causing swaps; any sword
        // beats an empty slot.
        return attackScore(candidate) > attackScore(current) + 0.01f;
    }

    public static boolean isBetterPickaxe(GameItem candidate, GameItem current) {
        return pickaxeScore(candidate) > pickaxeScore(current) + 0.01f;
    }

    public static boolean isBetterArmor(GameItem candidate, GameItem current, EquipSlot slot) {
        return armorScore(candidate, slot) > armorScore(current, slot) + 0.01f;
    }

    /** A defensive copy of {@code s}, or empty for an absent slot. */
    public static GameItem copyOrEmpty(GameItem s) {
        return isEmpty(s) ? GameItem.empty() : s.copy();
    }
}
