/*
 * Converts sounds, sound categories and sound groups between platform and Bukkit types. Sounds
 * resolve through the sound-event registry and cache the Bukkit object on the GameSound handle, so
 * repeated conversions skip the lookup.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.GameSound;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;

/** @see GameSound */
public final class PaperSounds {
    /**
     * Lookup table indexed by platform ordinal, filled once at class load by matching constant
     * names; a platform category without a Bukkit counterpart of the same name makes class
     * initialisation fail.
     */
    private static final SoundCategory[] CATEGORIES =
            new SoundCategory[dev.ixvador.platform.SoundCategory.values().length];
    static {
        for (dev.ixvador.platform.SoundCategory c : dev.ixvador.platform.SoundCategory.values()) {
            CATEGORIES[c.ordinal()] = SoundCategory.valueOf(c.name());
        }
    }

    private PaperSounds() { }

    public static Sound sound(GameSound s) {
        // A handle already cached by an earlier call is returned without a registry lookup.
        if (s.handle() instanceof Sound sound) {
            return sound;
        }
        // Resolves the key in the minecraft namespace and caches the result; an unknown key throws
        // instead of caching.
        Sound resolved = Registry.SOUND_EVENT.get(NamespacedKey.minecraft(s.key()));
        if (resolved == null) {
            throw new IllegalArgumentException("unknown sound: " + s.key());
        }
        s.setHandle(resolved);
        return resolved;
    }

    public static GameSound of(Sound sound) {
        // Looks up the GameSound by the key's path and attaches the Bukkit sound only if no handle
        // is cached yet, keeping an existing one.
        GameSound s = GameSound.of(Registry.SOUND_EVENT.getKeyOrThrow(sound).getKey());
        if (s.handle() == null) {
            s.setHandle(sound);
        }
        return s;
    }

    public static SoundCategory category(dev.ixvador.platform.SoundCategory c) { return CATEGORIES[c.ordinal()]; }

    public static dev.ixvador.platform.SoundGroup of(org.bukkit.SoundGroup g) {
        // Each of the three sounds goes through the same registry conversion, so an unregistered
        // sound throws.
        return new dev.ixvador.platform.SoundGroup(of(g.getBreakSound()), of(g.getHitSound()),
                of(g.getPlaceSound()), g.getVolume(), g.getPitch());
    }
}
