// Stand-in for the Paper API: hands out a builder for a new registry value.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B extends RegistryBuilder<T>> {
    B empty();
}
