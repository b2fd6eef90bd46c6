// Stand-in for the Paper server: inventories, a player's own inventory, open views and what entities wear.
package dev.ixvador.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots of stacks: setting stores a copy, reading gives the stored stack itself (changes to it show). */
class StandinInventory implements Inventory {
    final ItemStack[] items;
    private final InventoryHolder holder;
    private final InventoryType type;
    final Component title;
    final List<HumanEntity> viewers = new ArrayList<>();

    StandinInventory(InventoryHolder holder, int size, InventoryType type, Component title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.type = type;
        this.title = title;
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override public ItemStack[] getContents() { return items.clone(); }

    @Override public void clear() { Arrays.fill(items, null); }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public InventoryHolder getHolder(boolean useSnapshot) { return holder; }

    /** Slots 0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
    static final class Players extends StandinInventory implements PlayerInventory {
        private final HumanEntity owner;

        Players(HumanEntity owner) {
            super(owner, 41, InventoryType.PLAYER, Component.text("Inventory"));
            this.owner = owner;
        }

        /** The slot an equipment slot is, or -1 (body, saddle). */
        int slot(EquipmentSlot s) {
            return switch (s) {
                // The main hand is always slot 0 here. In Paper it is whichever hotbar slot the
                // player has selected.
                case HAND -> 0; // the held hotbar slot
                case OFF_HAND -> 40;
                case FEET -> 36;
                case LEGS -> 37;
                case CHEST -> 38;
                case HEAD -> 39;
                default -> -1;
            };
        }

        @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }

        @Override
        public ItemStack getItem(EquipmentSlot slot) {
            int i = slot(slot);
            return i >= 0 && items[i] != null ? items[i] : ItemStack.empty();
        }

        @Override
        public void setItem(EquipmentSlot slot, ItemStack item) {
            if (slot(slot) >= 0) setItem(slot(slot), item);
        }

        @Override public HumanEntity getHolder() { return owner; }
    }

    /** An open window: a top inventory over the player's own; raw slots count the top one first. */
    record View(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer) implements InventoryView {
        @Override public Component title() { return ((StandinInventory) getTopInventory).title; }
    }

    /** What a living entity holds and wears; a player's lives in its inventory. */
    static final class Equipment implements EntityEquipment {
        private final Entity holder;
        private final Players inventory;
        private final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

        Equipment(Entity holder, Players inventory) {
            this.holder = holder;
            this.inventory = inventory;
        }

        @Override
        public ItemStack getItem(EquipmentSlot slot) {
            if (inventory != null && inventory.slot(slot) >= 0) return inventory.getItem(slot);
            ItemStack s = slots.get(slot);
            return s != null ? s : ItemStack.empty();
        }

        @Override
        public void setItem(EquipmentSlot slot, ItemStack item) {
            if (inventory != null && inventory.slot(slot) >= 0) inventory.setItem(slot, item);
            else if (item == null || item.isEmpty()) slots.remove(slot);
            else slots.put(slot, item.clone());
        }

        /**
         * The silent flag is ignored. This stub plays no equip sound either way, while Paper plays
         * one unless silent is true.
         */
        @Override public void setItem(EquipmentSlot slot, ItemStack item, boolean silent) { setItem(slot, item); }
        @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
        @Override public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    }
}
