// Stand-in for the Paper API: identifies a goal: the mob class and a key.
package com.destroystokyo.paper.entity.ai;

import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Mob;

public final class GoalKey<T extends Mob> {
    private final Class<T> entityClass;
    private final NamespacedKey namespacedKey;

    private GoalKey(Class<T> entityClass, NamespacedKey namespacedKey) {
        this.entityClass = entityClass;
        this.namespacedKey = namespacedKey;
    }

    public static <A extends Mob> GoalKey<A> of(Class<A> entityClass, NamespacedKey namespacedKey) {
        return new GoalKey<>(entityClass, namespacedKey);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GoalKey<?> k && k.entityClass == entityClass && k.namespacedKey.equals(namespacedKey);
    }

    @Override public int hashCode() { return Objects.hash(entityClass, namespacedKey); }
    @Override public String toString() { return "GoalKey{entityClass=" + entityClass + ", key=" + namespacedKey + "}"; }
}
