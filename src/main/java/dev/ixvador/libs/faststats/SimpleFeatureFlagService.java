package dev.ixvador.libs.faststats;

// No feature flags are defined here; this only closes FeatureFlagService's permits.
abstract non-sealed class SimpleFeatureFlagService implements FeatureFlagService {

    abstract static non-sealed class Factory implements FeatureFlagService.Factory {}
}
