/*
 * Implements the only permitted Attributes with one ConcurrentHashMap from key to JsonPrimitive,
 * which Attributes' static helpers read directly to copy or join. Each put replaces any earlier
 * value under its key and returns this for chaining.
 */
package dev.ixvador.libs.faststats;

import com.google.gson.JsonPrimitive;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

record SimpleAttributes(ConcurrentHashMap<String, JsonPrimitive> attributes) implements Attributes {

    @Override
    public Attributes put(final String key, final String value) {
        attributes.put(key, new JsonPrimitive(value));
        return this;
    }

    @Override
    public Attributes put(final String key, final Number value) {
        // Only the double view is checked, so NaN or 1.0/0 is rejected while an Integer or Long
        // passes.
        if (!Double.isFinite(value.doubleValue())) {
            throw new IllegalArgumentException("Value must be finite");
        }
        attributes.put(key, new JsonPrimitive(value));
        return this;
    }

    @Override
    public Attributes put(final String key, final boolean value) {
        attributes.put(key, new JsonPrimitive(value));
        return this;
    }

    @Override
    public Attributes remove(final String key) {
        attributes.remove(key);
        return this;
    }

    @Override
    public boolean containsKey(final String key) {
        return attributes.containsKey(key);
    }

    @Override
    public void forEachPrimitive(final BiConsumer<String, JsonPrimitive> action) {
        // Iteration over a ConcurrentHashMap does not throw if other threads put or remove
        // meanwhile, but it may miss those changes.
        attributes.forEach(action);
    }

}
