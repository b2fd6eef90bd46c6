package dev.ixvador.libs.faststats;

// No feature flags are defined here; this only closes FeatureFlag's permits.
abstract non-sealed class SimpleFeatureFlag<T> implements FeatureFlag<T> {}
