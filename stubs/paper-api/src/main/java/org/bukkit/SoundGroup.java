// Stand-in for the Paper API: the sounds a block makes.
package org.bukkit;

import java.util.List;

public interface SoundGroup {
    float getVolume();
    float getPitch();
    Sound getBreakSound();
    Sound getHitSound();
    Sound getPlaceSound();
}

/** A block sound type: block.NAME.break and so on. */
record SoundGroupImpl(String name) implements SoundGroup {
    static final List<String> NAMES = List.of("stone", "wood", "gravel", "grass", "sand", "glass", "wool", "metal",
            "slime_block");

    static SoundGroup of(Material m) {
        String n = m.name();
        return new SoundGroupImpl(m == Material.SAND ? "sand" : m == Material.GRAVEL ? "gravel"
                : m == Material.SLIME_BLOCK ? "slime_block" : n.endsWith("_WOOL") ? "wool"
                : n.contains("ICE") || n.contains("GLASS") ? "glass"
                : m == Material.GRASS_BLOCK || n.endsWith("_LEAVES") || m == Material.SHORT_GRASS
                        || m == Material.SWEET_BERRY_BUSH || m == Material.VINE ? "grass"
                : n.startsWith("IRON_") || n.endsWith("_BLOCK") && !n.startsWith("SNOW") ? "metal"
                : m.tool == 'A' ? "wood" : "stone");
    }

    private Sound sound(String s) { return Registry.SOUND_EVENT.get(NamespacedKey.minecraft("block." + name + "." + s)); }

    @Override public float getVolume() { return 1f; }
    /**
     * The pitch is fixed at 1 for every group, where the game's metal group plays at pitch 1.5.
     */
    @Override public float getPitch() { return 1f; }
    @Override public Sound getBreakSound() { return sound("break"); }
    @Override public Sound getHitSound() { return sound("hit"); }
    @Override public Sound getPlaceSound() { return sound("place"); }
}
