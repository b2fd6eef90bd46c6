package dev.ixvador.libs.faststats;

// Nothing here reads SDK info; this only closes SdkInfo's permits.
abstract non-sealed class SimpleSdkInfo implements SdkInfo {}
