package dev.ixvador.platform;

/** The projectile families the game singles out. */
public enum ProjectileKind { ARROW, TRIDENT, ENDER_PEARL }
