// Stand-in for the Paper API: particle kinds, with the data class each takes.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public enum Particle {
    CRIT, ENCHANTED_HIT, SWEEP_ATTACK, CLOUD, HEART, FIREWORK, BLOCK(BlockData.class), ITEM(ItemStack.class),
    DUST(DustOptions.class);

    private final Class<?> dataType;

    Particle() { this(Void.class); }
    Particle(Class<?> dataType) { this.dataType = dataType; }

    /** The colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
    }
}
