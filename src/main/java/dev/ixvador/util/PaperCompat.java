package dev.ixvador.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.entity.Entity;

/**
 * Server API that may or may not be present, found once at load by public-only lookups.
 *
 * <p>When {@code Entity#isMarkedInvulnerable} is missing, every call falls back to the plain
 * {@code isInvulnerable()} API.
 */
public final class PaperCompat {
    /**
     * Resolved once if this server implements it; {@code null} means the server lacks the
     * method. The lookup is public-only.
     */
    private static final MethodHandle IS_MARKED_INVULNERABLE = find(
            Entity.class, "isMarkedInvulnerable", MethodType.methodType(boolean.class));

    /** Public {@code getHandle()} of an entity implementation class, if it has one. */
    private static final ClassValue<Optional<Method>> GET_HANDLE = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            // ClassValue caches per class, so getMethod runs once for each implementation class.
            return publicMethod(type, "getHandle");
        }
    };

    /** Public boolean {@code isPermanentlyInvulnerable()} of a handle class, if it has one. */
    private static final ClassValue<Optional<Method>> IS_PERMANENTLY_INVULNERABLE = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            // The boolean filter makes the cast to Boolean in permanentlyInvulnerable hold.
            return publicMethod(type, "isPermanentlyInvulnerable")
                    .filter(m -> m.getReturnType() == boolean.class);
        }
    };

    private PaperCompat() {
    }

    /**
     * Whether the entity itself is marked invulnerable: the handle's permanent flag when it can
     * be read, otherwise {@code isMarkedInvulnerable()}, or {@code isInvulnerable()} on a server
     * without that method.
     */
    public static boolean isMarkedInvulnerable(final Entity entity) {
        // The handle is read only when isMarkedInvulnerable exists; otherwise isInvulnerable()
        // decides.
        if (IS_MARKED_INVULNERABLE != null) {
            final Boolean permanent = permanentlyInvulnerable(entity);
            if (permanent != null) {
                return permanent;
            }
            try {
                // invokeExact needs the exact (Entity)boolean type, so the declared argument type
                // and the cast must stay as they are.
                return (boolean) IS_MARKED_INVULNERABLE.invokeExact(entity);
            } catch (final Throwable t) {
                // Unlike the reflective path, a failure here is rethrown rather than falling back.
                throw new IllegalStateException("Entity#isMarkedInvulnerable failed", t);
            }
        }
        return legacyIsInvulnerable(entity);
    }

    /**
     * The handle's {@code isPermanentlyInvulnerable()}, read off {@code getHandle()}, or
     * {@code null} if either method is absent, the handle is {@code null}, or the call fails.
     */
    static Boolean permanentlyInvulnerable(final Object entity) {
        final Optional<Method> getHandle = GET_HANDLE.get(entity.getClass());
        if (getHandle.isEmpty()) {
            return null;
        }
        try {
            final Object handle = getHandle.get().invoke(entity);
            if (handle == null) {
                return null;
            }
            final Optional<Method> permanent = IS_PERMANENTLY_INVULNERABLE.get(handle.getClass());
            return permanent.isEmpty() ? null : (Boolean) permanent.get().invoke(handle);
        } catch (final ReflectiveOperationException | RuntimeException e) {
            // Any reflective or runtime failure, such as an inaccessible method, means no answer.
            return null; // the caller falls back to the API call
        }
    }

    private static Optional<Method> publicMethod(final Class<?> type, final String name) {
        try {
            // getMethod finds public methods only, inherited ones included.
            return Optional.of(type.getMethod(name));
        } catch (final NoSuchMethodException | SecurityException e) {
            return Optional.empty();
        }
    }

    /** Whether this server provides {@code Entity#isMarkedInvulnerable}. */
    public static boolean hasMarkedInvulnerable() {
        return IS_MARKED_INVULNERABLE != null;
    }

    /** Fallback for servers without {@code isMarkedInvulnerable}. */
    private static boolean legacyIsInvulnerable(final Entity entity) {
        return entity.isInvulnerable();
    }

    /** The public, non-reflective lookup of a method the running server may or may not have. */
    private static MethodHandle find(final Class<?> owner, final String name, final MethodType type) {
        try {
            // Returns null when the method is missing or not publicly accessible, so callers test
            // for null.
            return MethodHandles.publicLookup().findVirtual(owner, name, type);
        } catch (final NoSuchMethodException | IllegalAccessException e) {
            return null;
        }
    }
}
