// Stand-in for the Paper API: the meta of a firework rocket.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);
    void addEffects(FireworkEffect... effects);
    List<FireworkEffect> getEffects();
    int getEffectsSize();
    boolean hasEffects();
    void clearEffects();
    /** Flight duration, 0..255. */
    int getPower();
    void setPower(int power);
}
