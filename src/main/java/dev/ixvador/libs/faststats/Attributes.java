package dev.ixvador.libs.faststats;

import com.google.gson.JsonPrimitive;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.Nullable;

/**
 * Attributes that describe characteristics of the server.
 * <p>
 * Attributes are key-value pairs that provide additional context about your server's
 * configuration, environment, or usage patterns.
 */
public sealed interface Attributes permits SimpleAttributes {

    /**
     * Create a new attributes object.
     *
     * @return the attributes object
     */
    @Contract(value = " -> new", pure = true)
    static Attributes empty() {
        // Backed by a ConcurrentHashMap, so puts may come from several threads. ConcurrentHashMap
        // rejects null keys.
        return new SimpleAttributes(new ConcurrentHashMap<>());
    }

    /**
     * Create an exact copy of an existing attributes object.
     *
     * @param other the other attributes object
     * @return a new attributes object
     */
    @Contract(value = "_ -> new", pure = true)
    static Attributes copyOf(Attributes other) {
        // The cast holds because the sealed interface permits only SimpleAttributes. The map is
        // copied, so later puts or removes on either object do not reach the other.
        final ConcurrentHashMap<String, JsonPrimitive> attributes = ((SimpleAttributes) other).attributes();
        return new SimpleAttributes(new ConcurrentHashMap<>(attributes));
    }

    /**
     * Add a string attribute to the attributes object.
     *
     * @param key   the key of the attribute
     * @param value the value of the attribute
     * @return the attributes object
     */
    @Contract(value = "_, _ -> this", mutates = "this")
    Attributes put(String key, String value);

    /**
     * Add a number attribute to the attributes object.
     *
     * @param key   the key of the attribute
     * @param value the value of the attribute
     * @return the attributes object
     * @throws IllegalArgumentException if the value is infinite or NaN
     */
    @Contract(value = "_, _ -> this", mutates = "this")
    Attributes put(String key, Number value) throws IllegalArgumentException;

    /**
     * Add a boolean attribute to the attributes object.
     *
     * @param key   the key of the attribute
     * @param value the value of the attribute
     * @return the attributes object
     */
    @Contract(value = "_, _ -> this", mutates = "this")
    Attributes put(String key, boolean value);

    /**
     * Remove an attribute from the attributes object.
     *
     * @param key the key of the attribute
     */
    @Contract(value = "_ -> this", mutates = "this")
    Attributes remove(String key);

    /**
     * Check if the attributes object contains a key.
     *
     * @param key the key to check
     * @return whether the key is present
     */
    @Contract(pure = true)
    boolean containsKey(String key);

    /**
     * Perform an action on each attribute and its primitive value.
     *
     * @param action an action to perform on each entry
     */
    void forEachPrimitive(BiConsumer<String, JsonPrimitive> action);

    /**
     * Perform a union between two attributes objects.
     * <p>
     * The other attributes will be added to the first attributes.
     * It is allowed to pass <code>null</code> to either parameter.
     *
     * @param attributes the first attributes parameter
     * @param other      the other attributes parameter
     * @return a new attributes object
     */
    @Contract(value = "_, _ -> new", pure = true)
    static Attributes join(
            @Nullable final Attributes attributes,
            @Nullable final Attributes other
    ) {
        // On equal keys, entries of other overwrite those of attributes. For example, {mode: solo}
        // joined with {mode: duo, bots: 3} gives {mode: duo, bots: 3}.
        final ConcurrentHashMap<String, JsonPrimitive> result = new ConcurrentHashMap<>();

        // A null on either side counts as empty, so two nulls give an empty attributes object.
        if (attributes != null) {
            result.putAll(((SimpleAttributes) attributes).attributes());
        }

        if (other != null) {
            result.putAll(((SimpleAttributes) other).attributes());
        }

        // The result is always a new object, and neither input is changed.
        return new SimpleAttributes(result);
    }


}
