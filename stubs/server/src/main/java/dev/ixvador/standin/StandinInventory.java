// Stand-in for the Paper server: inventories, a player's own inventory, open views and what entities wear.
package dev.ixvador.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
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

    /** The slots addItem fills. */
    int storageSize() { return items.length; }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override public ItemStack[] getContents() { return items.clone(); }

    @Override
    public void setContents(ItemStack[] contents) {
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    /** Tops up similar stacks first, then fills empty slots. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack it = add[a];
            int n = it.getAmount(), max = it.getMaxStackSize();
            for (int i = 0; i < storageSize() && n > 0; i++) {
                ItemStack s = items[i];
                if (s != null && s.isSimilar(it) && s.getAmount() < max) {
                    int k = Math.min(n, max - s.getAmount());
                    s.setAmount(s.getAmount() + k);
                    n -= k;
                }
            }
            for (int i = 0; i < storageSize() && n > 0; i++) {
                if (items[i] != null) continue;
                ItemStack s = it.clone();
                s.setAmount(Math.min(n, max));
                items[i] = s;
                n -= s.getAmount();
            }
            if (n > 0) {
                ItemStack rest = it.clone();
                rest.setAmount(n);
                left.put(a, rest);
            }
        }
        return left;
    }

    @Override public void clear() { Arrays.fill(items, null); }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public InventoryHolder getHolder(boolean useSnapshot) { return holder; }

    /** Slots 0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
    static final class Players extends StandinInventory implements PlayerInventory {
        private final HumanEntity owner;
        private int held;

        Players(HumanEntity owner) {
            super(owner, 41, InventoryType.PLAYER, Component.text("Inventory"));
            this.owner = owner;
        }

        @Override int storageSize() { return 36; }

        /** The slot an equipment slot is, or -1 (body, saddle). */
        int slot(EquipmentSlot s) {
            return switch (s) {
                case HAND -> held;
                case OFF_HAND -> 40;
                case FEET -> 36;
                case LEGS -> 37;
                case CHEST -> 38;
                case HEAD -> 39;
                default -> -1;
            };
        }

        @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
        @Override public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
        @Override public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
        @Override public void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }
        @Override public int getHeldItemSlot() { return held; }
        @Override public void setHeldItemSlot(int slot) { held = slot; }

        @Override
        public ItemStack[] getArmorContents() {
            return new ItemStack[]{items[36], items[37], items[38], items[39]};
        }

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
        @Override public InventoryType getType() { return getTopInventory.getType(); }
        @Override public Component title() { return ((StandinInventory) getTopInventory).title; }
        @Override public void close() { getPlayer.closeInventory(); }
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

        @Override public void setItem(EquipmentSlot slot, ItemStack item, boolean silent) { setItem(slot, item); }
        @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
        @Override public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
        @Override public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
        @Override public void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }

        @Override
        public ItemStack[] getArmorContents() {
            return new ItemStack[]{getItem(EquipmentSlot.FEET), getItem(EquipmentSlot.LEGS), getItem(EquipmentSlot.CHEST),
                    getItem(EquipmentSlot.HEAD)};
        }

        @Override public Entity getHolder() { return holder; }
    }
}
