// Stand-in for the Paper API: a builder of a registry value of type T.
package io.papermc.paper.registry;

public interface RegistryBuilder<T> {
}
