// Stand-in for the Paper API: a group of equipment slots an item modifier applies in.
package org.bukkit.inventory;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Paper also has getByName to look up a group by its key, and getExample; this stub offers only
 * the constants, test and toString.
 */
public final class EquipmentSlotGroup implements Predicate<EquipmentSlot> {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any", EnumSet.allOf(EquipmentSlot.class));
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand", EnumSet.of(EquipmentSlot.HAND));
    public static final EquipmentSlotGroup OFFHAND = new EquipmentSlotGroup("offhand", EnumSet.of(EquipmentSlot.OFF_HAND));
    public static final EquipmentSlotGroup HAND = new EquipmentSlotGroup("hand", EnumSet.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND));
    public static final EquipmentSlotGroup FEET = new EquipmentSlotGroup("feet", EnumSet.of(EquipmentSlot.FEET));
    public static final EquipmentSlotGroup LEGS = new EquipmentSlotGroup("legs", EnumSet.of(EquipmentSlot.LEGS));
    public static final EquipmentSlotGroup CHEST = new EquipmentSlotGroup("chest", EnumSet.of(EquipmentSlot.CHEST));
    public static final EquipmentSlotGroup HEAD = new EquipmentSlotGroup("head", EnumSet.of(EquipmentSlot.HEAD));
    public static final EquipmentSlotGroup ARMOR = new EquipmentSlotGroup("armor", EnumSet.of(EquipmentSlot.FEET,
            EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.BODY));
    public static final EquipmentSlotGroup BODY = new EquipmentSlotGroup("body", EnumSet.of(EquipmentSlot.BODY));
    public static final EquipmentSlotGroup SADDLE = new EquipmentSlotGroup("saddle", EnumSet.of(EquipmentSlot.SADDLE));

    private final String key;
    private final Set<EquipmentSlot> slots;

    private EquipmentSlotGroup(String key, Set<EquipmentSlot> slots) {
        this.key = key;
        this.slots = slots;
    }

    @Override public boolean test(EquipmentSlot slot) { return slots.contains(slot); }
    @Override public String toString() { return key; }
}
