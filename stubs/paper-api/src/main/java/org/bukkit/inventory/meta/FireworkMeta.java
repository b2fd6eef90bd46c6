// Stand-in for the Paper API: the meta of a firework rocket.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);
    int getEffectsSize();
    /** Flight duration, 0..255. */
    int getPower();
    void setPower(int power);
}
