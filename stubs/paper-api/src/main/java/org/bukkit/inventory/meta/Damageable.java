// Stand-in for the Paper API: the wear of an item (every ItemMeta here is one).
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    void setDamage(int damage);
}
