// Stand-in for the Paper API: named sets of blocks, items and entity types, as the game's data packs have them.
package org.bukkit;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.entity.EntityType;

public interface Tag<T extends Keyed> extends Keyed {
    /**
     * This stub's climbable tag holds only ladder, vine and scaffolding; the game's tag also lists
     * weeping, twisting and cave vines.
     */
    Tag<Material> CLIMBABLE = TagImpl.blocks("climbable", m -> m == Material.LADDER || m == Material.VINE
            || m == Material.SCAFFOLDING);
    Tag<Material> LEAVES = TagImpl.blocks("leaves", m -> m.name().endsWith("_LEAVES"));
    Tag<Material> DOORS = TagImpl.blocks("doors", m -> m.name().endsWith("_DOOR"));
    Tag<Material> TRAPDOORS = TagImpl.blocks("trapdoors", m -> m.name().endsWith("_TRAPDOOR"));
    Tag<Material> FENCE_GATES = TagImpl.blocks("fence_gates", m -> m.name().endsWith("_FENCE_GATE"));
    Tag<Material> BEDS = TagImpl.blocks("beds", m -> m.name().endsWith("_BED"));
    Tag<Material> MINEABLE_PICKAXE = TagImpl.blocks("mineable/pickaxe", m -> m.tool == 'P');
    Tag<Material> MINEABLE_AXE = TagImpl.blocks("mineable/axe", m -> m.tool == 'A');
    Tag<Material> MINEABLE_SHOVEL = TagImpl.blocks("mineable/shovel", m -> m.tool == 'S');
    Tag<Material> MINEABLE_HOE = TagImpl.blocks("mineable/hoe", m -> m.tool == 'H');
    Tag<Material> OCCLUDES_VIBRATION_SIGNALS = TagImpl.blocks("occludes_vibration_signals",
            m -> m.name().endsWith("_WOOL"));
    Tag<Material> ITEMS_SWORDS = TagImpl.items("swords", "_SWORD");
    Tag<Material> ITEMS_AXES = TagImpl.items("axes", "_AXE");
    Tag<Material> ITEMS_PICKAXES = TagImpl.items("pickaxes", "_PICKAXE");
    Tag<Material> ITEMS_SHOVELS = TagImpl.items("shovels", "_SHOVEL");
    Tag<Material> ITEMS_HOES = TagImpl.items("hoes", "_HOE");
    Tag<Material> ITEMS_SPEARS = TagImpl.items("spears", "_SPEAR");
    /**
     * Paper's smite tag covers all undead, such as husk, stray and drowned, not just these five;
     * likewise, bane of arthropods also covers bee, silverfish and endermite.
     */
    Tag<EntityType> ENTITY_TYPES_SENSITIVE_TO_SMITE = TagImpl.entities("sensitive_to_smite", EntityType.ZOMBIE,
            EntityType.SKELETON, EntityType.ZOMBIFIED_PIGLIN, EntityType.ZOGLIN, EntityType.WITHER_SKELETON);
    Tag<EntityType> ENTITY_TYPES_SENSITIVE_TO_BANE_OF_ARTHROPODS = TagImpl.entities(
            "sensitive_to_bane_of_arthropods", EntityType.SPIDER, EntityType.CAVE_SPIDER);

    boolean isTagged(T item);
}

record TagImpl<T extends Keyed>(NamespacedKey key, Set<T> values) implements Tag<T> {
    static Tag<Material> blocks(String key, Predicate<Material> p) {
        return new TagImpl<>(NamespacedKey.minecraft(key), Arrays.stream(Material.values())
                .filter(m -> m.isBlock() && p.test(m)).collect(Collectors.toUnmodifiableSet()));
    }

    static Tag<Material> items(String key, String suffix) {
        return new TagImpl<>(NamespacedKey.minecraft(key), Arrays.stream(Material.values())
                .filter(m -> m.isItem() && m.name().endsWith(suffix)).collect(Collectors.toUnmodifiableSet()));
    }

    @SafeVarargs
    static <T extends Keyed> Tag<T> entities(String key, T... values) {
        return new TagImpl<>(NamespacedKey.minecraft(key), Set.of(values));
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public boolean isTagged(T item) { return values.contains(item); }
}
