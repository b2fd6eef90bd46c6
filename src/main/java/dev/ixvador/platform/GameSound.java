package dev.ixvador.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A neutral, interned handle for a sound. It holds an opaque platform handle, which keeps it server-neutral; the core only
 * forwards it into {@link GamePlayer#playSound}.
 */
public final class GameSound {

    /**
     * One entry per key for the whole run. Entries are created on demand and never removed.
     */
    private static final Map<String, GameSound> BY_KEY = new ConcurrentHashMap<>();

    private final String key;
    /** The platform's sound object; opaque to the core. */
    private volatile Object handle;

    /**
     * Private so that of() stays the only way in, which keeps one instance per key.
     */
    private GameSound(String key) {
        this.key = key;
    }

    /**
     * Returns the singleton {@code GameSound} for {@code key}, creating it on first use. @param key the sound key. @return the interned sound.
     */
    public static GameSound of(String key) {
        // Interning means a handle set once through any reference is seen by every holder of that
        // key.
        return BY_KEY.computeIfAbsent(key, GameSound::new);
    }

    /** The sound's key. @return the key. */
    public String key() {
        return key;
    }

    /** The platform's sound object. @return the handle. */
    public Object handle() {
        return handle;
    }

    /** Records the platform's sound object. @param handle the sound object. */
    public void setHandle(Object handle) {
        // The field is volatile, so a handle recorded on one thread is visible to readers on
        // others. It is null until this is first called.
        this.handle = handle;
    }

    @Override
    public String toString() {
        return key;
    }
}
