// Stand-in for the Paper API: a stack of items, with its meta.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private static final int FORMAT = 1;

    private Material type;
    private int amount;
    private ItemMetaImpl meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        if (!type.isItem()) throw new IllegalArgumentException(type + " isn't an item");
        this.type = type;
        this.amount = amount;
    }

    /** An empty stack: air, amount 0. */
    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.equals(ItemMetaImpl.of(type)); }

    /** A copy of the meta (of the material's kind), or null for an empty stack. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? ItemMetaImpl.of(type) : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir() || !(itemMeta instanceof ItemMetaImpl m) || m.getClass() != ItemMetaImpl.of(type).getClass()) {
            return false;
        }
        meta = m.clone();
        return true;
    }

    /** Applies consumer to the meta and stores it, when the meta is a metaClass. */
    public <M extends ItemMeta> boolean editMeta(Class<M> metaClass, Consumer<? super M> consumer) {
        ItemMeta m = getItemMeta();
        if (!metaClass.isInstance(m)) return false;
        consumer.accept(metaClass.cast(m));
        return setItemMeta(m);
    }

    private ItemMetaImpl meta() {
        if (meta == null) meta = ItemMetaImpl.of(type);
        return meta;
    }

    public int getEnchantmentLevel(Enchantment ench) { return meta == null ? 0 : meta.getEnchantLevel(ench); }
    /** Adds the enchantment at any level, to any item. */
    public void addUnsafeEnchantment(Enchantment ench, int level) { meta().addEnchant(ench, level, true); }

    /** The value of a data component: the game's default for this item (see DataComponentTypes), or null. */
    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) { return (T) ItemData.prototype(type, this.type); }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    /** Bytes that deserializeBytes turns back into an equal stack; an empty stack is rejected. */
    public byte[] serializeAsBytes() {
        // The bytes use this stub's own layout: a format number, the material name, the amount,
        // the display name and lore as MiniMessage text, enchantment keys with levels, damage, and
        // firework power and effects. Paper writes the item's NBT data instead, so bytes made by a
        // real server can't be read here, and meta outside these fields isn't written.
        if (isEmpty()) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            ItemMetaImpl m = meta();
            out.writeInt(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            writeComponent(out, m.displayName);
            out.writeInt(m.lore == null ? -1 : m.lore.size());
            if (m.lore != null) for (Component c : m.lore) writeComponent(out, c);
            out.writeInt(m.enchants.size());
            for (Map.Entry<Enchantment, Integer> e : m.enchants.entrySet()) {
                out.writeUTF(e.getKey().getKey().asString());
                out.writeInt(e.getValue());
            }
            out.writeInt(m.damage);
            if (m instanceof ItemMetaImpl.Firework f) {
                out.writeInt(f.power);
                out.writeInt(f.effects.size());
                for (FireworkEffect e : f.effects) {
                    out.writeUTF(e.getType().name());
                    out.writeBoolean(e.hasFlicker());
                    out.writeBoolean(e.hasTrail());
                    out.writeInt(e.getColors().size());
                    for (Color c : e.getColors()) out.writeInt(c.asRGB());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != FORMAT) throw new IllegalArgumentException("Unknown item data format");
            ItemStack stack = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            ItemMetaImpl m = stack.meta();
            m.displayName = readComponent(in);
            int lore = in.readInt();
            if (lore >= 0) {
                List<Component> lines = new ArrayList<>();
                for (int i = 0; i < lore; i++) lines.add(readComponent(in));
                m.lore = List.copyOf(lines);
            }
            for (int i = in.readInt(); i > 0; i--) {
                Enchantment ench = Registry.ENCHANTMENT.getOrThrow(NamespacedKey.fromString(in.readUTF()));
                m.enchants.put(ench, in.readInt());
            }
            m.damage = in.readInt();
            if (m instanceof ItemMetaImpl.Firework f) {
                f.power = in.readInt();
                for (int i = in.readInt(); i > 0; i--) {
                    FireworkEffect.Builder b = FireworkEffect.builder().with(FireworkEffect.Type.valueOf(in.readUTF()));
                    if (in.readBoolean()) b.withFlicker();
                    if (in.readBoolean()) b.withTrail();
                    for (int c = in.readInt(); c > 0; c--) b.withColor(Color.fromRGB(in.readInt()));
                    f.effects.add(b.build());
                }
            }
            return stack;
        } catch (IOException e) {
            throw new IllegalArgumentException("Corrupt item data", e);
        }
    }

    private static void writeComponent(DataOutputStream out, Component c) throws IOException {
        out.writeBoolean(c != null);
        if (c != null) out.writeUTF(MiniMessage.miniMessage().serialize(c));
    }

    private static Component readComponent(DataInputStream in) throws IOException {
        return in.readBoolean() ? MiniMessage.miniMessage().deserialize(in.readUTF()) : null;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
