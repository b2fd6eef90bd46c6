package dev.ixvador.platform;

/** Player poses the game reacts to. */
public enum Pose { STANDING, SNEAKING, SWIMMING }
