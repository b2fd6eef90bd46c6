// Stand-in for the Paper API: the ItemMeta kinds ItemStack hands out (not public API).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.SkullMeta;

class ItemMetaImpl implements Damageable {
    Component displayName;
    List<Component> lore;
    LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    int damage;

    /** The meta kind of the material: FireworkMeta for rockets, SkullMeta for player heads. */
    static ItemMetaImpl of(Material type) {
        // Paper returns a specific meta kind for many more materials, such as potions, books and
        // leather armour, but here every other material gets the plain meta.
        return type == Material.FIREWORK_ROCKET ? new Firework() : type == Material.PLAYER_HEAD ? new Skull() : new ItemMetaImpl();
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component displayName) { this.displayName = displayName; }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
    @Override public int getEnchantLevel(Enchantment ench) { return enchants.getOrDefault(ench, 0); }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel())) return false;
        return !Objects.equals(enchants.put(ench, level), level);
    }

    @Override public void setDamage(int damage) { this.damage = damage; }

    @Override
    public ItemMetaImpl clone() {
        try {
            ItemMetaImpl copy = (ItemMetaImpl) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMetaImpl m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.enchants.equals(enchants) && m.damage == damage;
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants, damage); }

    static final class Skull extends ItemMetaImpl implements SkullMeta {
        OfflinePlayer owner;

        @Override public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(((Skull) o).owner == null ? null : ((Skull) o).owner.getUniqueId(),
                    owner == null ? null : owner.getUniqueId());
        }

        @Override public int hashCode() { return super.hashCode(); }
    }

    static final class Firework extends ItemMetaImpl implements FireworkMeta {
        List<FireworkEffect> effects = new ArrayList<>();
        int power = 1;

        @Override public void addEffect(FireworkEffect effect) { effects.add(Objects.requireNonNull(effect)); }
        @Override public int getEffectsSize() { return effects.size(); }
        @Override public int getPower() { return power; }

        @Override
        public void setPower(int power) {
            if (power < 0 || power > 255) throw new IllegalArgumentException("Power must be 0..255");
            this.power = power;
        }

        @Override
        public Firework clone() {
            Firework copy = (Firework) super.clone();
            copy.effects = new ArrayList<>(effects);
            return copy;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && ((Firework) o).effects.equals(effects) && ((Firework) o).power == power;
        }

        @Override public int hashCode() { return super.hashCode() * 31 + effects.hashCode() + power; }
    }
}
