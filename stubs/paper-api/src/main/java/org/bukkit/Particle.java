// Stand-in for the Paper API: particle kinds, with the data class each takes.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public enum Particle {
    CRIT, ENCHANTED_HIT, SWEEP_ATTACK, CLOUD, HEART, FIREWORK, BLOCK(BlockData.class), ITEM(ItemStack.class);

    private final Class<?> dataType;

    Particle() { this(Void.class); }
    Particle(Class<?> dataType) { this.dataType = dataType; }

    public Class<?> getDataType() { return dataType; }
}
