package dev.ixvador.config.upgrade;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The versions of the language files, and the keys whose text each version reset.
 */
public final class LanguageUpgrade {
    /** The language files' versions, read from their {@code version} key; none of the steps moves a key. */
    public static final FileVersions VERSIONS = new FileVersions("version", 1, List.of(
        FileVersions.nothing(), FileVersions.nothing(), FileVersions.nothing(), FileVersions.nothing()));

    /** The keys whose text was reset, by the version that reset them. */
    private static final Map<Integer, Set<String>> RESET = Map.of(
        3, Set.of("menu.create.name-lore"),
        5, Set.of("options.allowredistribution.description", "options.silentdeaths.description",
                  "options.portalentrance.description"));

    private LanguageUpgrade() {
    }

    /** The keys reset by the versions after {@code from}, up to the latest one. */
    public static Set<String> resetSince(int from) {
        // The set is mutable and unordered.
        Set<String> out = new HashSet<>();
        // Covers from + 1 through latest, which is 5 here: from 2 yields the version-3 and
        // version-5 keys. From 5 or above yields an empty set.
        for (int v = from + 1; v <= VERSIONS.latest(); v++) out.addAll(RESET.getOrDefault(v, Set.of()));
        return out;
    }
}
