package dev.ixvador.platform;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned, platform-neutral handle to a {@link GameEntity}'s kind.
 *
 * <p>The entity twin of {@link BlockType}: a name and an {@link EntityTrait} bitset, so a component reads
 * {@code entity.kind().is(EntityTrait.HORSE)} instead of comparing a server entity type.
 */
public final class EntityKind {

    private static final Map<String, EntityKind> BY_NAME = new ConcurrentHashMap<>();

    private final String name;
    /**
     * Separates kinds that were registered from names only interned by of(). find() returns a kind
     * only when this is true.
     */
    private volatile boolean known;
    private volatile long traits;

    private EntityKind(String name) {
        this.name = name;
    }

    /** Returns the singleton {@code EntityKind} with the given name, creating it on first use. */
    public static EntityKind of(String name) {
        // Creates the kind unregistered if it is new: no traits, and find() still reports null for
        // it.
        return BY_NAME.computeIfAbsent(name, EntityKind::new);
    }

    /** Returns the {@code EntityKind} for {@code name} only if it was {@link #register registered}, else {@code null}; creates nothing. */
    public static EntityKind find(String name) {
        EntityKind kind = BY_NAME.get(name);
        // Only reads the map, so looking up an unknown name never adds an entry.
        return kind != null && kind.known ? kind : null;
    }

    /** Registers an entity kind with its traits; re-registering overwrites. */
    public static EntityKind register(String name, EntityTrait... traits) {
        EntityKind kind = of(name);
        long bits = 0L;
        for (EntityTrait t : traits) bits |= t.bit();
        kind.traits = bits;
        // Written after traits, so a thread that sees known as true through the volatile read also
        // sees the finished bitset.
        kind.known = true;
        return kind;
    }

    /** Whether this kind has the given behavioural trait. */
    public boolean is(EntityTrait trait) {
        return (traits & trait.bit()) != 0L;
    }

    /** The kind's name. */
    public String name() {
        return name;
    }

    /** The name in lower case. */
    public String key() {
        // Locale.ROOT keeps the result the same on every default locale. Under a Turkish locale,
        // "I" would otherwise lower-case to a dotless i.
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return name;
    }
}
