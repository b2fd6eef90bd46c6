package dev.ixvador.paper;

import dev.ixvador.platform.Attr;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.Enchant;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.ItemTrait;
import dev.ixvador.platform.ItemType;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;
import io.papermc.paper.datacomponent.item.KineticWeapon;
import io.papermc.paper.datacomponent.item.Weapon;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

/**
 * Registers an {@link ItemType} per Bukkit item {@link Material} and wraps {@link ItemStack}s as
 * {@link GameItem}s. As in {@link PaperBlocks}, the Material ordinal doubles as the type id.
 */
public final class PaperItems {

    private static final Material[] MATERIALS = Material.values();

    static {
        for (Material m : MATERIALS) {
            if (!m.isItem() || m.isLegacy()) continue;
            List<ItemTrait> traits = new ArrayList<>();
            if (Tag.ITEMS_SWORDS.isTagged(m)) traits.add(ItemTrait.SWORD);
            if (Tag.ITEMS_AXES.isTagged(m)) traits.add(ItemTrait.AXE);
            if (Tag.ITEMS_PICKAXES.isTagged(m)) traits.add(ItemTrait.PICKAXE);
            if (Tag.ITEMS_SHOVELS.isTagged(m)) traits.add(ItemTrait.SHOVEL);
            if (Tag.ITEMS_HOES.isTagged(m)) traits.add(ItemTrait.HOE);
            if (Tag.ITEMS_SPEARS.isTagged(m)) traits.add(ItemTrait.SPEAR);
            ItemType.register(m.ordinal(), m.name(), m.getMaxDurability(), traits.toArray(ItemTrait[]::new));
        }
    }

    private PaperItems() {}

    /** Force class-init so registration runs before anything reads an {@link ItemType}. */
    public static void init() {}

    /** The {@link GameItem} over {@code stack} (not a copy); null for null. */
    public static GameItem of(ItemStack stack) { return stack == null ? null : new Stack(stack); }

    /** The {@link ItemStack} behind a {@link GameItem}; null for null. */
    public static ItemStack stack(GameItem item) { return item == null ? null : ((Stack) item).stack(); }

    /** The Bukkit {@link Material} behind a registered {@link ItemType}. */
    public static Material material(ItemType type) { return MATERIALS[type.id()]; }

    private static Enchantment enchantment(Enchant enchant) {
        return Registry.ENCHANTMENT.getOrThrow(NamespacedKey.minecraft(enchant.key()));
    }

    /** An {@link ItemStack} as a {@link GameItem}; changes write through to the stack. */
    private record Stack(ItemStack stack) implements GameItem {
        @Override
        public ItemType type() { return ItemType.byId(stack.getType().ordinal()); }

        @Override
        public boolean isEmpty() { return stack.isEmpty(); }

        @Override
        public int amount() { return stack.getAmount(); }

        @Override
        public void setAmount(int amount) { stack.setAmount(amount); }

        @Override
        public int maxStackSize() { return stack.getMaxStackSize(); }

        @Override
        public GameItem copy() { return new Stack(stack.clone()); }

        @Override
        public boolean isSimilar(GameItem other) { return stack.isSimilar(PaperItems.stack(other)); }

        @Override
        public int enchantLevel(Enchant enchant) { return stack.getEnchantmentLevel(enchantment(enchant)); }

        @Override
        public void addEnchant(Enchant enchant, int level) { stack.addUnsafeEnchantment(enchantment(enchant), level); }

        @Override
        public boolean hasCustomName() { return stack.hasItemMeta() && stack.getItemMeta().hasDisplayName(); }

        @Override
        public EquipSlot equipSlot() { return EquipSlot.valueOf(stack.getType().getEquipmentSlot().name()); }

        /** The sum of the item's modifiers of {@code attr} that apply in {@code slot}. */
        @Override
        public double attributeAmount(Attr attr, EquipSlot slot) {
            ItemAttributeModifiers modifiers = stack.getData(DataComponentTypes.ATTRIBUTE_MODIFIERS);
            if (modifiers == null) return 0;
            Attribute attribute = PaperLiving.attribute(attr);
            EquipmentSlot bukkitSlot = PaperLiving.slot(slot);
            double sum = 0;
            for (ItemAttributeModifiers.Entry e : modifiers.modifiers()) {
                if (e.attribute().equals(attribute) && e.getGroup().test(bukkitSlot)) sum += e.modifier().getAmount();
            }
            return sum;
        }

        @Override
        public float destroySpeed(BlockType block) { return PaperBlocks.material(block).createBlockData().getDestroySpeed(stack); }

        @Override
        public void setDamage(int damage) { stack.editMeta(Damageable.class, meta -> meta.setDamage(damage)); }

        /** -1 for an item without a charged attack. */
        @Override
        public int chargeDelayTicks() {
            KineticWeapon kinetic = stack.getData(DataComponentTypes.KINETIC_WEAPON);
            return kinetic == null ? -1 : kinetic.delayTicks();
        }

        @Override
        public double disablesBlockingSeconds() {
            Weapon weapon = stack.getData(DataComponentTypes.WEAPON);
            return weapon == null ? 0 : weapon.disableBlockingForSeconds();
        }

        @Override
        public byte[] serialize() { return stack.serializeAsBytes(); }
    }
}
